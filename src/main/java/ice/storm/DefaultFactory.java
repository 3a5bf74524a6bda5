/*
 * Creates pilots and scripters from the descriptors held in its Cache, and its add, remove and
 * list methods pass straight through to that cache. To create one, it takes the matching
 * descriptor, builds and stores a class loader on first use when the descriptor lists codebase
 * URLs, and instantiates the named class through that loader or Class.forName. Pilot candidates
 * are tried in cache order until one can be instantiated. A candidate that fails is removed from
 * the cache, while a failing scripter only yields null.
 */
package ice.storm;

import java.util.Enumeration;

/**
  * <code>PilotFactory</code> instances create Pilot objects
  * on demand.
  *
  * @see StormBase#getPilotFactory()
  */

public
class DefaultFactory implements PilotFactory, ScripterFactory 
{
  protected Cache cache = new Cache();
  
  /**
    * Install a <code>Pilot</code> class
    * to be used to render a given MIME content type.
    *
    * @param info   The PilotInfo instance that needs be registered.
    */
  
  public void addPilotInfo(PilotInfo info) {
    cache.addPilotInfo(info);
  }

  public void removePilotInfo(PilotInfo info) {
    cache.removePilotInfo(info);
  }

  public void addScripterInfo(ScripterInfo info) {
    cache.addScripterInfo(info);
  }

  public void removeScripterInfo(ScripterInfo info) {
    cache.removeScripterInfo(info);
  }

  public Enumeration getAllPilotInfos() {
    return cache.getAllPilotInfos();
  }

  public Enumeration getAllScripterInfos() {
    return cache.getAllScripterInfos();
  }

  /**
   * Returns null for an unknown or disabled language alias and when loading or instantiating
   * fails; loaded is set only after success.
   */
  public Scripter createScripter(String language) {
    ScripterInfo info = cache.getScripterInfo(language);
    if (info == null)
      return null;
    Scripter scripter = null;
    try {
      if (info.cl == null && info.codeBaseURLs != null &&
          info.codeBaseURLs.length > 0)
      {
        // The loader is stored on the info, so later creations reuse it.
        info.cl = DefaultCLF.newURLClassLoader(info.codeBaseURLs);
      }
      if (info.cl != null)
        scripter = (Scripter)info.cl.loadClass(info.className).newInstance();
      else
        scripter = (Scripter)Class.forName(info.className).newInstance();
      info.loaded = true;
    } catch (Throwable e) {
    }
    return scripter;
  }

  public ScripterInfo getScripterInfo(String language) {
    return cache.getScripterInfo(language);
  }

  public Pilot createPilot(String contentType) {
    PilotInfo[] infos = cache.getPilotInfos(contentType);
    if (infos.length == 0)
      return null;
    return createPilot(infos);
  }

  /**
   * Resolving the loader's type may overwrite its content type, as Cache does.
   */
  public Pilot createPilot(ContentLoader loader) {
    PilotInfo[] infos = cache.getPilotInfos(loader);
    if (infos.length == 0)
      return null;
    return createPilot(infos);
  }

  private Pilot createPilot(PilotInfo[] infos) {
    Pilot pilot = null;

    for (int i=0; i < infos.length && pilot == null; i++) {
      PilotInfo info = infos[i];
      try {
        if (info.cl == null && info.codeBaseURLs != null &&
            info.codeBaseURLs.length > 0)
        {
          info.cl = DefaultCLF.newURLClassLoader(info.codeBaseURLs);
        }
        if (info.cl != null)
          pilot = (Pilot)info.cl.loadClass(info.className).newInstance();
        else
          pilot = (Pilot)Class.forName(info.className).newInstance();
        info.loaded = true;
      } catch (Throwable e) {
        cache.removePilotInfo(info);
      }
    }
    return pilot;
  }


  public boolean isContentTypeSupported(Pilot pilot, ContentLoader loader,
					String contentType) 
  {
    return cache.isContentTypeSupported(pilot, loader, contentType);
  }
}

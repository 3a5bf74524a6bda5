/*
 * Parses a refresh directive into a delay in seconds and a target URL, which it resolves against
 * the pilot's document before starting itself; run sleeps, then loads the target into the same
 * frame unless waitForHttpRefresh is cleared.
 */
package ice.pilots.html4;

import java.net.URL;

class RefreshThread extends Thread {
	
	private ThePilot pilot;
	private int timer;
	private String loc;
	
	RefreshThread(ThePilot pilot, String spec) {
		this.pilot = pilot;
		// decode spec (content of META refresh element) which has the form
		//   "delay;url=xxx" / "delay;xxx" / "delay" / url=xxx / xxx
		int kommaPos = spec.indexOf(';');
		if (kommaPos < 0) kommaPos = spec.indexOf(',');
		// Only a non-empty prefix before the separator is parsed as the delay; a bad number sets
		// it to 0.
		if (kommaPos > 0) {
			try {
				timer = Integer.parseInt(spec.substring(0, kommaPos));
			} catch (Exception e) {
				timer = 0;
			}
			spec = spec.substring(kommaPos + 1);
		}
		int pos = spec.indexOf('=');
		if (pos > 0) {
			String name = spec.substring(0, pos).trim();
			if (name.equalsIgnoreCase("url")) {
				spec = spec.substring(pos + 1);
			}
		}
		spec = spec.trim();
		if (spec.length() > 0) {
			// strip the surrounding quotes
			if (spec.charAt(0) == '\'' || spec.charAt(0) == '"')
				spec = spec.substring(1, spec.length() - 1);
		}
		// A bare number left here, such as "5", is the delay, so the target is emptied.
		try {
			timer = Integer.parseInt(spec);
			spec = "";
		} catch (Exception e) {
		}
		URL url = ((DDocument)pilot.getDocument()).resolveURL(spec);
		if (url == null) return;
		this.loc = url.toString();
		start();
	}

	public void run() {
		try {
			if (timer > 0) Thread.sleep(timer * 1000);
			if (!pilot.waitForHttpRefresh) return;
			pilot.getPilotContext().renderContent(loc, null, "_self");
		} catch (Exception e) {
		}
	}
}

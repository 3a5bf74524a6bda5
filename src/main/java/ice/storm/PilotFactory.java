package ice.storm;

/**
 * Creates Pilot objects on demand.
 *
 * @see StormBase#getPilotFactory()
 */
public interface PilotFactory {

    /**
     * Two creators match the two ways isContentTypeSupported is asked: by type or by loader.
     */
    Pilot createPilot(String contentType);

    Pilot createPilot(ContentLoader loader);

    /**
     * Returns true if the pilot can be reused for the content.
     * @param loader the content loader, or null when contentType is given
     */
    boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType);
}

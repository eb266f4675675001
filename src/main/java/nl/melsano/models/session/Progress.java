package nl.melsano.models.session;

/**
 * Object containing information on the attachment download of a project
 */
public final class Progress {

    /**
     * Project row ID
     */
    public String projectRecordGuid;

    /**
     * Download completion percentage
     */
    public double percentage;

    /**
     * Total number of attachments to download
     */
    public long total;

    /**
     * Number of completed attachment downloads
     */
    public long completed;

    /**
     * Number of failed attachment downloads
     */
    public long failed;

    /**
     * Attachment download status
     */
    public int downloadStatus;

}

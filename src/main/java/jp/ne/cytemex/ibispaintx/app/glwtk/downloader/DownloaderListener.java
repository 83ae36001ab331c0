package jp.ne.cytemex.ibispaintx.app.glwtk.downloader;

/**
 * Receives the events of the downloads of a Downloader. Native code calls these on a registered
 * listener, each with the download's id and type.
 */
public interface DownloaderListener {
    boolean onDownloaderStart(Downloader downloader, int id, int type);

    boolean onDownloaderProgress(Downloader downloader, int id, int type, long downloaded, long max);

    /** A download to a file ends with the file's path. */
    boolean onDownloaderSuccess(Downloader downloader, int id, int type, String path);

    /** A download to memory ends with the data. */
    boolean onDownloaderSuccess(Downloader downloader, int id, int type, byte[] data);

    boolean onDownloaderFail(Downloader downloader, int id, int type, String message);

    boolean onDownloaderPause(Downloader downloader, int id, int type);

    boolean onDownloaderResume(Downloader downloader, int id, int type);

    boolean onDownloaderCancel(Downloader downloader, int id, int type);
}

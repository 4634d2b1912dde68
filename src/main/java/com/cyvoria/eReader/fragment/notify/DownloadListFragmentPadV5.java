package com.cyvoria.eReader.fragment.notify;

/**
 * The download list beside the pad's main page: the tablet download list of
 * NotifyDownloadPadFragment, made by MainActivityV5 for its download-list frame.
 */
public class DownloadListFragmentPadV5 extends NotifyDownloadPadFragment {

    public static DownloadListFragmentPadV5 newInstance() {
        return new DownloadListFragmentPadV5();
    }
}

package com.cyvoria.eReader.service;

/**
 * Bus event OverProcessService posts in the main process for a request a reader in another
 * process sent it.
 */
public class OverProcessServiceNotify {
    public OverProcessService.OverProcessType processType;
    public String processId;
    public String articleId;
    public String bookId;
    public String userId;
    public int articleType;
}

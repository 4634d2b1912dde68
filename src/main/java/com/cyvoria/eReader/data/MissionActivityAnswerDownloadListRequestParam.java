package com.cyvoria.eReader.data;

/**
 * The answer download list request takes no values; this marks it in the request queue.
 */
public class MissionActivityAnswerDownloadListRequestParam {

}

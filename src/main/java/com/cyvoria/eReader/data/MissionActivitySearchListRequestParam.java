package com.cyvoria.eReader.data;

/**
 * The activity search list request takes no values; this marks it in the request queue.
 */
public class MissionActivitySearchListRequestParam {

}

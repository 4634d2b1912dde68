package com.cyvoria.eReader.request;

import zk.android.networking.Request;

/**
 * A request that can be rebuilt as a fresh copy with the same id and parameters, so that
 * CommunicationLogic can take it out of the queue for a more urgent one and queue it again later.
 */
public interface RequestCloneable {

    Request clone();
}

package com.cyvoria.eReader.server.data;

public class ServerNewArObjZipInfo {
}

package com.cyvoria.eReader.server.data;

public class ServerMissionActivitySearchList {
}

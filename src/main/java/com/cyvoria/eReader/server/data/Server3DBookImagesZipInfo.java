package com.cyvoria.eReader.server.data;

public class Server3DBookImagesZipInfo {
}

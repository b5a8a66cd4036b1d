/*
 * Reuses BackgroundDownloadCallback's success and failure logging unchanged, adding only its own
 * constructor.
 */
package com.obvifen.oss;

class DownloadFileCallback extends BackgroundDownloadCallback {

  DownloadFileCallback(AsyncOssClient owner) {
    super(owner);
  }
}

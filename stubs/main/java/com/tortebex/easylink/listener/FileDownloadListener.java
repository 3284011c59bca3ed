// Stand-in for the PAX D180 device SDK (EasyLink): follows a file sent to the device.
package com.tortebex.easylink.listener;

public interface FileDownloadListener {

  void onDownloadProgress(int offset, int length);

  boolean cancelDownload();
}

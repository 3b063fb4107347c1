/*
 * Receives byte progress and completion of one file download.
 */
package de.zalvidor.universe2goEN.tools;

interface DownloadFilesCallback {
    void onDidUpdateLoadStatus(String localFilename, long bytesLoaded);
    void onDidLoadFile(String localFilename);
}

/*
 * Reads app data files into caller-supplied lists and arrays, copying each one from the bundled
 * assets into the app's data directory on first use. The disk readers all resolve their path
 * through getValidFilePathForFile, which calls copyFile and copyStream, so later calls read the
 * existing copy. The two line readers for cached files return a line count, or -1 on error, while
 * the binary readers fill the given array from raw big-endian bytes and only log failures. The
 * asset readers read straight from the APK without caching, and checkFsWritable and
 * moveFileWithChannel work on arbitrary paths. Every method is static.
 */
package de.zalvidor.universe2goEN.tools;

import android.content.Context;
import android.content.res.AssetManager;

import de.zalvidor.universe2goEN.AppDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;

public class FileHelper {

    /**
     * Returns the path of filename inside AppDelegate.dataFilePath, copying it from the asset
     * folder "data/" when it is not there yet, or null when no file exists after the copy. E.g.
     * "stars.bin" resolves to dataFilePath + "/stars.bin" and is copied from asset
     * "data/stars.bin".
     */
    public static String getValidFilePathForFile(String filename, Context context){

        String realfilepath = AppDelegate.dataFilePath+ File.separator+filename;

        if (!(new File(realfilepath).exists()) ){
            FileHelper.copyFile(context,filename ,realfilepath);

            // The second check is needed because copyFile reports nothing: it deletes the
            // destination on an IOException, so a failed copy shows up here as a missing file.
            if (!new File(realfilepath).exists()) {
                realfilepath=null;
            }
        }

        return realfilepath;
    }

    /**
     * Check if the filesystem underneath the specified path is writable and eventually create a path for writing probe
     * @param path
     * @return
     */
    public static boolean checkFsWritable(String path) {

        // Probes writability by creating the subdirectory "tmpWriteCheck" under path, which is
        // left in place, then creating and deleting the file "probe" inside it. It returns false
        // if the directory cannot be made, the file cannot be created, or an IOException occurs.
        String directoryName = path + File.separator + "tmpWriteCheck";
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            Rlog.d("FileHelper.checkFsWritable", "Directory %s" +directoryName+ " not found");
            if (!directory.mkdirs()) {
                return false;
            } else {
                Rlog.d("FileHelper.checkFsWritable: ", "Created temporary directory "+directoryName);
            }
        }
        File file = new File(directoryName, "probe");
        try {
            // A probe left over from an earlier run is removed first, because createNewFile
            // returns false for an existing file and would make a writable filesystem look
            // read-only.
            if (file.exists()) {
                file.delete();
            }
            if (file.createNewFile()) {
                if (file.exists()) {
                    file.delete();
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }

        return false;
    }

    /**
     * Reads every line of the asset into a new list. On IOException it logs and returns the lines
     * gathered so far, so a missing asset yields an empty list rather than null.
     */
    public static ArrayList<String> readDataArrayFromAssetsFile(String strFileName){
        AssetManager amgr = AppDelegate.getAppContext().getAssets();
        ArrayList<String> data=new ArrayList<String>();

        BufferedReader br = null;
        InputStreamReader isr=null;
        InputStream is = null;
        String strLine = "";
        try {
            is = amgr.open(strFileName);
            isr=new InputStreamReader(is);
            br = new BufferedReader(isr);

            while ((strLine = br.readLine()) != null) {
                data.add(strLine);
            }

        } catch (IOException e) {
            Rlog.d("TAG", String.format("WARNING: IOException for file %s", strFileName));
        }finally {
            // Closing the BufferedReader also closes the wrapped reader and stream, so the later
            // close is a no-op.
            if (br != null){
                try{
                    br.close();
                } catch (Exception e) {
                    Rlog.e("TAG", e);
                }
            }
            if (isr!= null) {
                try {
                    isr.close();
                } catch (Exception e) {
                    Rlog.e("TAG", e);
                }
            }
        }
        return data;
    }

    /**
     * Appends each line of the cached file to array and returns how many were added. It returns 0
     * when the path cannot be resolved and -1 when reading throws; lines appended before the
     * failure stay in the list.
     */
    public static int readStringFileToArrayList(Context context, String filename, ArrayList<String> array){
        int counter=0;

        TimeHelper time=new TimeHelper();

        BufferedReader br = null;

        String validFilePath=FileHelper.getValidFilePathForFile(filename,context);

        if (validFilePath != null){

            Rlog.d("TAG", String.format("Read string data file %s", validFilePath));

            try {

                String strLine = "";

                br = new BufferedReader(new FileReader(validFilePath));

                while ((strLine = br.readLine()) != null)   {

                    array.add(strLine);

                    counter++;

                }



            } catch (Exception e) {

                Rlog.d("TAG", String.format("WARNING: Exception for file %s", validFilePath));
                counter=-1;
            }finally {
                if (br != null){
                    try{
                        br.close();
                    } catch (Exception e) {
                        Rlog.e("TAG", e);
                    }
                }
            }

        }
        // print counter
        if (counter>0){
            Rlog.d("TAG", String.format("Read %d String Data records in %d milliseconds",counter-1,time.getMillisSinceLastTimeStamp()));
        } else {
            Rlog.d("TAG", String.format("WARNING: no String Data records found in file %s", filename));
        }
        return counter;
    }

    public static int readStringFileToArray(Context context, String filename, String[] output_array){
        int counter=0;

        TimeHelper time=new TimeHelper();


        BufferedReader br = null;

        String validFilePath=FileHelper.getValidFilePathForFile(filename,context);

        if (validFilePath != null){

            Rlog.d("TAG", String.format("Read string data file %s", validFilePath));

            try {

                String strLine = "";

                br = new BufferedReader(new FileReader(validFilePath));

                // stop at end of file or when the output array is full
                while ((strLine = br.readLine()) != null && counter<output_array.length)   {

                    output_array[counter] = strLine;

                    counter++;

                }



            } catch (Exception e) {

                Rlog.d("TAG", String.format("WARNING: Exception for file %s", validFilePath));
                counter=-1;
            }finally {
                if (br != null){
                    try{
                        br.close();
                    } catch (Exception e) {
                        Rlog.e("TAG", e);
                    }
                }
            }

        }
        // print counter
        if (counter>0){
            Rlog.d("TAG", String.format(Locale.getDefault(), "Read %d String Data records in %d milliseconds",counter-1,time.getMillisSinceLastTimeStamp()));
        } else {
            Rlog.d("TAG", String.format("WARNING: no String Data records found in file %s", filename));
        }
        return counter;
    }

    /**
     * Returns only the first line of the asset, or null if the asset is empty or cannot be opened.
     * The loop breaks after one read, so the rest is never read.
     */
    public static String readTextFileFromAssets(String strFileName) {
        AssetManager amgr = AppDelegate.getAppContext().getAssets();
        InputStream is = null;
        String data=null;
        BufferedReader br = null;
        InputStreamReader isr=null;
        String strLine = "";
        try {
            is = amgr.open(strFileName);
            isr=new InputStreamReader(is);
            br = new BufferedReader(isr);

            while ((strLine = br.readLine()) != null) {
                data=strLine;
                break;
            }
        } catch (IOException e) {
            Rlog.d("TAG", String.format("WARNING: IOException for file %s", strFileName));
        }finally {
            if (br != null){
                try{
                    br.close();
                } catch (Exception e) {
                    Rlog.e("TAG", e);
                }
            }
            if (isr!= null) {
                try {
                    isr.close();
                } catch (Exception e) {
                    Rlog.e("TAG", e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Rlog.e("TAG", e);
                }
            }
        }
        return data;
    }


    // copy file, then delete the source if both lengths match
    public static boolean moveFileWithChannel(File sourceFile, File destFile) {
        Rlog.d("FileHelper CLASS METHOD", String.format(Locale.getDefault(), "copyFile sourceFile %s destFile %s", sourceFile, destFile));
        // Parent directories and an empty destination file are created first. If createNewFile
        // throws, false is returned before the source is opened.
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if (!destFile.exists()) {
            try {
                destFile.createNewFile();
            } catch (Exception ignore) {
                return false;
            }
        }
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies source.size() bytes into the destination from position 0. Exceptions are only
            // logged, and the outcome is judged afterwards by comparing lengths.
            destination.transferFrom(source, 0, source.size());
        } catch (Exception e) {
            Rlog.e("FileHelper", e);
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (Exception ignore) {
                }
            }
            if (destination != null) {
                try {
                    destination.close();
                } catch (Exception ignore) {
                }
            }
        }
        // The source is deleted only when the lengths match, so a failed or short transfer returns
        // false and keeps the source.
        if (destFile.length() == sourceFile.length()) {
            sourceFile.delete();
        } else {
            Rlog.d("FileHelper", String.format(Locale.getDefault(), "WARNING: destination file has different length than source file!!! %s", sourceFile.getAbsolutePath()));
            return false;
        }

        return true;
    }

    /**
     * Fills array with big-endian floats (ByteBuffer's default order) read from the start of the
     * cached file. E.g. length 1000 and channels 3 give 1000·32/8·3 = 12000 bytes, or 3000 floats.
     * array must not be longer than length × channels, or get throws BufferUnderflowException. A
     * file shorter than the buffer leaves the tail at zero, since a new buffer is zero-filled.
     */
    public static void readFloatFileToArray(Context context, String filename, float[] array, int length, int channels){
        FileChannel channel = null;

        TimeHelper time=new TimeHelper();


        String validFilePath=FileHelper.getValidFilePathForFile(filename,context);

        if (validFilePath != null){

            Rlog.d("TAG", String.format("Read float data file %s", validFilePath));



        try {
            channel = new RandomAccessFile(validFilePath, "rw").getChannel();
            int byteSize=length * Float.SIZE / Byte.SIZE * channels;
            // read float data arrays
            ByteBuffer buf = ByteBuffer.allocate(byteSize);

            buf.clear();
            channel.read(buf);

            // rewind resets the position without changing the limit, so the float view spans the
            // whole allocated buffer, not just the bytes read.
            buf.rewind();
            FloatBuffer fbuf = buf.asFloatBuffer();
            fbuf.get(array);
            // On success both this close and the one in finally run, and closing an already closed
            // channel has no effect.
            channel.close();

        } catch (IOException e) {
            System.err.println(e.getMessage());
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignore) {
                }
            }
        }

        }else {
    Rlog.d("TAG", String.format("Float file not found %s", filename));
}


        Rlog.d("TAG", String.format(Locale.getDefault(), "Read Float Data in %d milliseconds",time.getMillisSinceLastTimeStamp()));

    }

    /**
     * Same scheme for 32-bit ints. E.g. length 256 and channels 2 give 256·32/8·2 = 2048 bytes,
     * viewed as 512 big-endian ints.
     */
    public static void readIntegerFileToArray(Context context, String filename, int[] array, int length, int channels){
        FileChannel channel = null;

        TimeHelper time=new TimeHelper();

        String validFilePath=FileHelper.getValidFilePathForFile(filename,context);

        if (validFilePath != null){

            Rlog.d("TAG", String.format("Read integer data file %s", validFilePath));



            try {
                channel = new RandomAccessFile(validFilePath, "rw").getChannel();
                int byteSize=length * Integer.SIZE / Byte.SIZE * channels;
                // read integer data arrays
                ByteBuffer buf = ByteBuffer.allocate(byteSize);

                buf.clear();
                channel.read(buf);

                buf.rewind();
                IntBuffer ibuf = buf.asIntBuffer();
                ibuf.get(array);
                channel.close();

            } catch (IOException e) {
                System.err.println(e.getMessage());
            } finally {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException ignore) {
                    }
                }
            }

        }else {
            Rlog.d("TAG", String.format("Integer file not found %s", filename));
        }


        Rlog.d("TAG", String.format(Locale.getDefault(), "Read Integer Data in %d milliseconds",time.getMillisSinceLastTimeStamp()));

    }

    /**
     * The char view reads 2-byte big-endian units. E.g. length 10 and channels 1 give a 40-byte
     * buffer viewed as 20 chars, so array may hold up to twice length × channels values.
     */
    public static void readCharFileToArray(Context context, String filename, char[] array, int length, int channels){
        FileChannel channel = null;

        TimeHelper time=new TimeHelper();

        String validFilePath=FileHelper.getValidFilePathForFile(filename,context);

        if (validFilePath != null){

            Rlog.d("TAG", String.format("Read char data file %s from ", validFilePath));



            try {
                channel = new RandomAccessFile(validFilePath, "rw").getChannel();
                // buffer is sized with 4 bytes per value
                int byteSize=length * 4 * channels;
                // read char data arrays
                ByteBuffer buf = ByteBuffer.allocate(byteSize);

                buf.clear();
                channel.read(buf);

                buf.rewind();
                CharBuffer cbuf = buf.asCharBuffer();
                cbuf.get(array);
                channel.close();

            } catch (IOException e) {
                System.err.println(e.getMessage());
            } finally {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException ignore) {
                    }
                }
            }

        }else {
            Rlog.d("TAG", String.format("Char file not found %s", filename));
        }


        Rlog.d("TAG", String.format(Locale.getDefault(), "Read Char Data in %d milliseconds",time.getMillisSinceLastTimeStamp()));

    }

    /**
     * Copies asset "data/"+source to dest only when dest does not exist yet, with both streams
     * closed by try-with-resources. On IOException the partly written dest is deleted, so callers
     * see a missing file rather than a truncated one.
     */
    public static void copyFile(Context context, String source, String dest) {
        File fileTemp = new File(dest);
        if (!fileTemp.exists()){
            try (InputStream is = context.getAssets().open("data/"+source);
                 OutputStream destFile = new FileOutputStream(dest)) {
                copyStream(is, destFile);
                destFile.flush();
            } catch (IOException e) {
                e.printStackTrace();
                fileTemp.delete();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at the end of the stream. The caller owns
     * and closes both streams.
     */
    private static void copyStream(InputStream source, OutputStream destFile) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesReadCount = source.read(buffer);
        while (bytesReadCount > 0) {
            destFile.write(buffer,0,bytesReadCount);
            bytesReadCount = source.read(buffer);
        }
    }




}

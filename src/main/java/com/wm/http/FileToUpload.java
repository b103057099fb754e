package com.wm.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * One multipart part. HttpConnection uses the File when it is set and otherwise the path.
 */
public class FileToUpload {

    /**
     * The multipart writer never reads these. It uses the upload name and the file's own name
     * instead.
     */
    public String key;
    public String fileName;

    /**
     * file
     */
    private File mFile;
    /**
     * File path
     */
    private String mFilePath;
    /**
     * Name participate to upload
     */
    private String mUploadName;

    /**
     * constructor
     */
    public FileToUpload() {
    }

    /**
     * Constructor
     *
     * @param pUploadName FileName to upload
     * @param pFilePath   FilePath
     */
    public FileToUpload(String pFilePath, String pUploadName) {
        mFilePath = pFilePath;
        mUploadName = pUploadName;
    }

    public FileToUpload(File pFile, String pUploadName) {
        mFile = pFile;
        mUploadName = pUploadName;
    }

    public byte[] getPixels() {
        // The picture is the part's own file, chosen as HttpConnection chooses it.
        return writePixels(BitmapFactory.decodeFile(mFile != null ? mFile.getAbsolutePath() : mFilePath));
    }

    private byte[] writePixels(Bitmap image) {
        byte[] pixel = new byte[image.getWidth() * image.getHeight()];
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int alpha = (image.getPixel(x, y) & 0x80) >> 7;
                pixel[y * image.getWidth() + x] = (byte) alpha;
            }
        }
        return pixel;
    }

    public final File getFile() {
        return mFile;
    }

    public final void setFile(File pFile) {
        mFile = pFile;
    }

    public final String getFilePath() {
        return mFilePath;
    }

    public final void setFilePath(String pFilePath) {
        mFilePath = pFilePath;
    }

    public final String getUploadName() {
        return mUploadName;
    }

    public final void setUploadName(String pUploadName) {
        mUploadName = pUploadName;
    }


    @Override
    public String toString() {
        // Shows mFilePath when it is set, otherwise the File's absolute path, if any.
        return "{Name : " + mUploadName
                + ", File Path = " + (mFilePath != null ? mFilePath
                : mFile != null ? mFile.getAbsolutePath() : null) + "}";
    }
}

/*
 * Holds one sound's id, file location and type; the type tells whether the location is a path
 * inside the bundled assets or a path to a downloaded file.
 */
package se.norsazo.duo.helpers.sound;

public class SoundInfo
{
    public static final int FILETYPE_DUO_ASSET   = 0;
    public static final int FILETYPE_SUBAPP = 10;

    private String mId;
    private String mFileUri;
    private int mFileType;

    public SoundInfo(String sId, String sFileUri, int iFileType)
    {
        mId = sId;
        mFileUri = sFileUri;
        mFileType = iFileType;
    }

    public String getId() {return mId;}
    public String getFileUri() {return mFileUri; }
    public void setFileUri(String sFileUri) { mFileUri = sFileUri; }
    public int getFileType() {return mFileType;}
}

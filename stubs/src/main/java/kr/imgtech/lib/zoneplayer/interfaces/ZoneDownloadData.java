// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): interfaces.ZoneDownloadData, one downloaded file's record.
package kr.imgtech.lib.zoneplayer.interfaces;

/**
 * A row of ContentsDatabase2. A blank one has fileId 0, which callers read as "not downloaded".
 * Strings start empty, so a play URL built from a blank field carries an empty value.
 */
public class ZoneDownloadData {
    public int fileId = 0;
    public String filePath = "";
    public String extInfo = "";
    /**
     * Resume position as a number in a string.
     */
    public String playCurTime = "0";
    public String lectureId = "";
    public String fileTitle = "";
    public String siteId = "";
    public String userId = "";
    public String playId = "";
    public String lmsUrl = "";
    public String lmsReqTime = "";
    public String authUrl = "";
    public String authReqTime = "";
    public String totalLength = "";
    public int lmsId = 0;
    public String drmAuthUrl = "";
    public String drmAuthTime = "";
    public String drmAuthId = "";
    public String subtitlesPath = "";
    public String subtitlesCharset = "";
    public String courseId = "";
    public String courseName = "";
    public int courseIndex = 0;
    public String teacherName = "";
    public String lectureName = "";
    public int lectureIndex = 0;
    public String prerollUrl = "";
    public String prerollTime = "";

    public ZoneDownloadData() {
    }
}

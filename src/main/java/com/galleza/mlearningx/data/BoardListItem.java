/*
 * Carries one board post through list screens, the editor and Parcel transfer. The body is stored
 * as HTML. setContent(String) keeps only the body of a full page, setContent(Editable) converts
 * edited text to HTML, and getContent parses it back into styled text. isDirty compares what the
 * editor shows with the stored title and body. writeToParcel and readFromParcel must handle the
 * fields in the same order.
 */
package com.galleza.mlearningx.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spanned;

import com.galleza.mlearningx.utils.HtmlUtils;

import kr.imgtech.lib.zoneplayer.util.StringUtil;

public class BoardListItem implements Parcelable
{
	public static final Parcelable.Creator<BoardListItem> CREATOR = new Parcelable.Creator<BoardListItem>()
	{

		@Override
		public BoardListItem[] newArray(int size)
		{
			return new BoardListItem[size];
		}

		@Override
		public BoardListItem createFromParcel(Parcel source)
		{
			return new BoardListItem(source);
		}
	};

    public String DispNum;
    public String tempTitle = "";
    public String tempContent = "";
    public String Attach1;
    public String Attach2;
    /**
     * Not written to the Parcel, so a copy rebuilt from a Parcel has false here.
     */
    public boolean SERVER_RESPONSE_STATE;
    public String Title = "";
    /**
     * Always holds HTML: the output of getContentFromHtml or HtmlUtils.toHtml, or the raw value
     * read back from a Parcel.
     */
    private String Content = "";
    public String Writer;
    public String Id;
    public String VId;
    public String Date;
    public int NoteCnt;
    public int ReadCnt;
    public int Depth;

    public BoardListItem()
	{

	}

	public BoardListItem(Parcel src)
	{
		readFromParcel(src);
	}

    /**
     * Keeps only the text between the opening body tag, attributes and all, and "</body>". Blank
     * input gives "".
     */
    private String getContentFromHtml(String rawHtml) {
        if (StringUtil.isBlank(rawHtml)) {
            return "";
        }

        String converted;
        try {
            // For "<html><body class='a'>Hi</body></html>", the first '>' after "<body" ends the
            // opening tag, and the cut stops at "</body>", giving "Hi". Without "</body>" the end
            // index is -1, substring throws, and the catch returns "".
            converted = rawHtml.substring(rawHtml.indexOf('>', rawHtml.indexOf("<body")) + 1, rawHtml.indexOf("</body>"));
        }
        catch (Exception e) {
            converted = "";
        }
        return converted;
    }

	public BoardListItem(String Id, String VId, String Title, int Depth, String Writer, String Date, int ReadCnt, int NoteCnt, String Attach1, String Attach2, String DispNum)
	{
		super();
		this.Id = Id;
		this.VId = VId;
		this.Title = Title;
		this.Depth = Depth;
		this.Writer = Writer;
		this.Date = Date;
		this.ReadCnt = ReadCnt;
		this.NoteCnt = NoteCnt;
		this.Attach1 = Attach1;
		this.Attach2 = Attach2;
		this.DispNum = DispNum;
	}

	/**
	 * Compares trimmed plain text. The stored body goes through getContent, so markup that renders
	 * to the same text is not a change. Both arguments and Title must be non-null.
	 */
	public boolean isDirty(Editable t, Editable c) {
        return !c.toString().trim().equals(getContent().toString().trim())
                || !Title.trim().equals(t.toString().trim());
    }

    public String getContentRaw() {
        return Content;
    }

    public Spanned getContent() {
        return HtmlUtils.fromHtml(Content);
    }

    public void setContent(String content) {

        // A string with no "</body>" is stored as "", so plain text or HTML fragments passed here
        // are dropped.
        this.Content = getContentFromHtml(content);
    }

    public void setContent(Editable content) {

        // Unlike the String overload, the whole editor text is converted with nothing cut away.
        this.Content = getHtmlFromEditable(content);
    }

    private String getHtmlFromEditable(Editable content) {

        return HtmlUtils.toHtml(content);
    }

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order of these writes is the read order in readFromParcel; reordering, adding or
		// removing a field on one side only shifts every later value.
		dest.writeString(this.Id);
		dest.writeString(this.VId);
		dest.writeString(this.Title);
		dest.writeInt(this.Depth);
		dest.writeString(this.Writer);
		dest.writeString(this.Date);
		dest.writeInt(this.ReadCnt);
		dest.writeInt(this.NoteCnt);
		dest.writeString(this.Attach1);
		dest.writeString(this.Attach2);
		dest.writeString(this.DispNum);
		dest.writeString(this.Content);
		dest.writeString(this.tempTitle);
		dest.writeString(this.tempContent);
	}

	private void readFromParcel(Parcel src)
	{
		this.Id = src.readString();
		this.VId = src.readString();
		this.Title = src.readString();
		this.Depth = src.readInt();
		this.Writer = src.readString();
		this.Date = src.readString();
		this.ReadCnt = src.readInt();
		this.NoteCnt = src.readInt();
		this.Attach1 = src.readString();
		this.Attach2 = src.readString();
		this.DispNum = src.readString();
		// Assigned directly, not through setContent, so HTML already cut to its body is not cut
		// again; that would turn it into "".
		this.Content = src.readString();
		this.tempTitle = src.readString();
		this.tempContent = src.readString();
	}

	public boolean skip()
	{
		// DispNum must be set; the no-argument constructor leaves it null, and this call would
		// then throw NullPointerException.
		return DispNum.equals("-");
	}

	public boolean dontSkip()
	{
		return !DispNum.equals("-");
	}
}

/*
 * Exports one record per VideoProperties row, selecting the stored path and the two link URLs
 * under fixed aliases plus a constant kind value, and hands each row to a VideoLinksModifier that
 * adds derived fields before DataExport writes it.
 */
package com.belraria.media;

import com.belraria.dataexport.DataExport;
import com.belraria.mediaevents.service.VideoProperties;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class VideoLinksExport {

	static String VIDEOLINK_KIND = "com.belraria.videolink:1";

	private static String getVideoLinksSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append("path AS " + "videoPath" + ", ");
		sql.append("ytUrl AS " + "_ytUrl" + ", ");
		sql.append("fbUrl AS " + "_fbUrl" + ", ");
		// The same kind string goes into every row, under the DataExport.KIND alias.
		sql.append("\"" + VIDEOLINK_KIND + "\" AS " + DataExport.KIND + " ");
		sql.append("FROM ").append(ActiveRecord.tableName(VideoProperties.class));
		return sql.toString();
	}

	/**
	 * These names must equal the SELECT aliases above; the modifier reads videoPath, _ytUrl and
	 * _fbUrl by these keys.
	 */
	private static List<Column> getVideoLinksColumns() {
		List<Column> columns = new ArrayList<Column>();
		Column path = Column.create("videoPath", String.class);
		columns.add(path);
		Column ytUrl = Column.create("_ytUrl", String.class);
		columns.add(ytUrl);
		Column fbUrl = Column.create("_fbUrl", String.class);
		columns.add(fbUrl);
		return columns;
	}

    /** Exports video links as records of kind com.belraria.videolink:1 */
	public static void exportVideoLinks(Database db) throws ActiveRecordException, JSONException, IOException {
		DataExport.exportData(db, VIDEOLINK_KIND, getVideoLinksColumns(), getVideoLinksSql(), null, new VideoLinksModifier());
	}
}

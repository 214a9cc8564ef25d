/*
 * Enriches each exported video-link record in place: modify() adds a links list of accountId/path
 * maps built from the two URLs, then adds videoSize when the file at videoPath exists. A YouTube
 * entry needs a non-null _ytUrl and at least one YouTubeAccount row. A Facebook entry needs a
 * non-null _fbUrl, an account for the facebook FEED service and a non-null exported id.
 */
package com.belraria.media;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.dataexport.DataModifier;
import com.belraria.mediaevents.service.YouTubeAccount;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordExport;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class VideoLinksModifier implements DataModifier {

    /**
     * Overwritten on every modify() call, so these fields only hold the state of the latest
     * record.
     */
    private HashMap<String, Object> record;
    private String fbUrl;
    private LinkedList<HashMap<String, Object>> links;

    private void addLinkHash(Object accountId, String path, LinkedList<HashMap<String, Object>> links) {
        HashMap<String, Object> linkHash;

		linkHash = new HashMap<String, Object>();
		linkHash.put("accountId", accountId);
		linkHash.put("path", path);
		links.add(linkHash);
	}

	private Object fetchYouTubeAccountId(Database db) throws ActiveRecordException {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append("id AS " + "id" + " ");
		sql.append("FROM ").append(ActiveRecord.tableName(YouTubeAccount.class));

		List<Column> columns = new ArrayList<Column>();
		Column id = Column.create("id", String.class);
		columns.add(id);

		// Runs once for each record that has a YouTube URL; when several accounts exist only the
		// first row's id is used.
		List<HashMap<String, Object>> records = Table.sqlReadAllIntoMap(db, columns, sql.toString());
		if (records.size() == 0)
			return null;

		HashMap<String, Object> account = records.get(0);
		String arId = (String)account.get("id");
		return ActiveRecordExport.getId(arId);
	}

	private void populateLinks(Database db, HashMap<String, Object> record) throws ActiveRecordException {
        String ytUrl;
        Object ytId;
		Account account;
        Object fbId;

		// A fresh list per record; 'links' is put on the record even when it stays empty, for
		// example when both URLs are null.
		links = new LinkedList<HashMap<String, Object>>();
		ytUrl = (String)record.get("_ytUrl");
		fbUrl = (String)record.get("_fbUrl");
		if (ytUrl != null) {
			ytId = fetchYouTubeAccountId(db);
			if (ytId != null) {
				addLinkHash(ytId, ytUrl, links);
			}
		}
		if (fbUrl != null) {
			account = AccountManager.findAccountForService("facebook", "FEED");
			if (account != null) {
				fbId = ActiveRecordExport.getId(account.getIdAsString());
				if (fbId != null) {
					addLinkHash(fbId, fbUrl, links);
				}
			}
			record.put("links", links);
		} else {
			record.put("links", links);
		}
	}

	private void populateFileSize(HashMap<String, Object> record) {
		String path;
        File file;
        long length;

		path = (String)record.get("videoPath");
		// A missing or empty path leaves the record without videoSize, as does a path whose file
		// does not exist.
		if (path == null || path.length() <= 0)
			return;
		file = new File(path);
		if (file.exists()) {
			length = file.length();
			record.put("videoSize", length);
		}
	}

	public void modify(Database db, HashMap<String, Object> record) throws ActiveRecordException {
		this.record = record;
		populateLinks(db, record);
		populateFileSize(record);
	}

}

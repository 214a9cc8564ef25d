// Stands in for the device framework's Email: holds what the IMAP parser sets.
package com.belraria.mail;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordCollection;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.Part;
import com.belraria.pim.Recipient;

import java.util.ArrayList;
import java.util.List;

public class Email extends ActiveRecordBase {
	// the flag bits as MailDataHandler reads them
	static final int FLAG_READ = 1;
	static final int FLAG_ANSWERED = 8;
	static final int FLAG_FLAGGED = 0x20;
	static final int FLAG_DELETED = 0x100;
	static final int FLAG_MEETING_REQUEST = 0x400;
	static final int FLAG_MEETING_CANCEL = 0x800;

	private final List<Recipient> addresses = new ArrayList<Recipient>();
	private final ActiveRecordCollection<Part> parts = new ActiveRecordCollection<Part>(Part.class);
	private int flags;
	private int uid;
	private long timeStamp;
	private int priority;
	private boolean hasAttachment;
	private String displayName;
	private String summary;
	private String envelope;
	private String replyId;
	private String messageId;
	private String textLocation;
	private String htmlLocation;

	public static boolean isMeetingRequest(int flags) {
		return (flags & FLAG_MEETING_REQUEST) != 0;
	}

	public static boolean isMeetingCancel(int flags) {
		return (flags & FLAG_MEETING_CANCEL) != 0;
	}

	public List<Recipient> getAddressList() {
		return addresses;
	}

	public void addAddress(final Recipient recipient, Batch batch) {
		Batch.run(batch, new Runnable() {
			public void run() {
				addresses.add(recipient);
			}
		});
	}

	public ActiveRecordCollection<Part> getParts() {
		return parts;
	}

	// an email has an attachment when a named part is not shown inline
	public void fixupAttachments(List<Part> partList) {
		hasAttachment = false;
		for (Part part : partList) {
			if (part.getDisplayName() != null && (part.getContentId() == null || part.getContentId().isEmpty())) {
				hasAttachment = true;
			}
		}
	}

	private void setFlag(int flag, boolean on) {
		flags = on ? flags | flag : flags & ~flag;
	}

	public void setRead(boolean read) {
		setFlag(FLAG_READ, read);
	}

	public void setAnswered(boolean answered) {
		setFlag(FLAG_ANSWERED, answered);
	}

	public void setFlagged(boolean flagged) {
		setFlag(FLAG_FLAGGED, flagged);
	}

	public void setDeleted(boolean deleted) {
		setFlag(FLAG_DELETED, deleted);
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setHasAttachment(boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setEnvelope(String envelope) {
		this.envelope = envelope;
	}

	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setTextLocation(String textLocation) {
		this.textLocation = textLocation;
	}

	public String getHtmlLocation() {
		return htmlLocation;
	}

	public void setHtmlLocation(String htmlLocation) {
		this.htmlLocation = htmlLocation;
	}
}

/*
 * Morphia entity for the TsSegment collection: one media segment, described by its stream, file
 * name, duration in seconds and program date-time. It has setters only, so callers fill it one
 * field at a time before saving.
 */
package com.amnimo.ams.plugin.media.stream.model;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.util.Date;

import org.bson.types.ObjectId;

@Entity("TsSegment")
public class TsSegment {
	@Id
	private ObjectId id;
	private String streamId;
	private String vodName;
	private double duration;
	private Date programDateTime;

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public void setVodName(String vodName) {
		this.vodName = vodName;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public void setProgramDateTime(Date programDateTime) {
		this.programDateTime = programDateTime;
	}
}

package com.cyvoria.eReader.data;

import com.cyvoria.eReader.fragment.mission.MissionFragment;

/**
 * Asks for the content of one activity tab. missionId carries the sub-tab id, imagePointer the
 * sort key and awards_points the sort order, as the request's URL takes them.
 */
public class MissionActivityContentRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String userId;
	private MissionFragment.MissionActivityType activityType;
	private String missionId;
	private String imagePointer;
	private String awards_points;

	public MissionActivityContentRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId,
			MissionFragment.MissionActivityType activityType, String missionId, String imagePointer, String awards_points) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.userId = userId;
		this.activityType = activityType;
		this.missionId = missionId;
		this.imagePointer = imagePointer;
		this.awards_points = awards_points;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

	public String getUserId() {
		return userId;
	}

	public MissionFragment.MissionActivityType getActivityType() {
		return activityType;
	}

	public String getMissionId() {
		return missionId;
	}

	public String getImagePointer() {
		return imagePointer;
	}

	public String getAwards_points() {
		return awards_points;
	}

}

package com.cyvoria.eReader.data;

import com.cyvoria.eReader.fragment.mission.MissionFragment;

/**
 * Asks for the awards list (three values) or for one awards tab (eight values). For a tab,
 * missionId carries the sub-tab id, imageType the claim status, imagePointer the sort key and
 * awards_points the sort order.
 */
public class MissionAwardsRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String userId;
	private MissionFragment.MissionAwardsType awardsType;
	private String missionId = "";
	private String imageType = "";
	private String imagePointer = "";
	private String awards_points = "";

	public MissionAwardsRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.userId = userId;
	}

	public MissionAwardsRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId,
			MissionFragment.MissionAwardsType awardsType, String missionId, String imageType, String imagePointer, String awards_points) {
		this(X_CSRF_TOKEN, X_AUTH_TOKEN, userId);
		this.awardsType = awardsType;
		this.missionId = missionId;
		this.imageType = imageType;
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

	public MissionFragment.MissionAwardsType getAwardsType() {
		return awardsType;
	}

	public String getMissionId() {
		return missionId;
	}

	public String getImageType() {
		return imageType;
	}

	public String getImagePointer() {
		return imagePointer;
	}

	public String getAwards_points() {
		return awards_points;
	}

}

package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import com.cyvoria.eReader.data.MissionActivityContentRequestParam;
import com.cyvoria.eReader.data.MissionActivityRequestParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.data.MissionPointsRequestParam;
import com.cyvoria.eReader.data.MissionTokenLogoutRequestParam;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetMissionTokenLogoutRequestV5;
import com.cyvoria.eReader.server.data.ServerMissionActivitityContent;
import com.cyvoria.eReader.server.data.ServerMissionActivityAnswerDownloadList;
import com.cyvoria.eReader.server.data.ServerMissionActivitySearchList;
import com.cyvoria.eReader.server.data.ServerMissionAwards;
import com.cyvoria.eReader.server.data.ServerMissionAwardsContent;
import com.cyvoria.eReader.server.data.ServerMissionExchangeRecord;
import com.cyvoria.eReader.server.data.ServerMissionExchanges;
import com.cyvoria.eReader.server.data.ServerSignInData;
import com.cyvoria.eReader.util.StringUtil;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zk.android.networking.Request;

/**
 * Writes mission data from server responses into the BookDBProvider tables through cxt. Each parse
 * method deletes the existing rows in its scope (user, or user and mission) and then bulk-inserts
 * the new ones, so stored data mirrors the latest response.
 */
public class SyncDataLogic  {

	private Context cxt;

	public void parseMissionActivityContent(String userId, String missionId, ServerMissionActivitityContent serverMissionActivitityContent) {
		// This is read before the deletes below, because those deletes erase the download-list
		// rows whose clicked state is carried into the new rows.
		ArrayList<String> previousDownloadList = BookDBManager.getInst().getMissionActivityDownloadListClicked(userId, missionId);
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		List<ContentValues> contentValuesListCondition = new ArrayList<ContentValues>();
		List<ContentValues> contentValuesListDownloadList = new ArrayList<ContentValues>();
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("userId", userId);
		contentValues.put("dataId", serverMissionActivitityContent.getData().getMission_id());
		contentValues.put("name", serverMissionActivitityContent.getData().getName());
		contentValues.put("title", serverMissionActivitityContent.getData().getTitle());
		contentValues.put("type", serverMissionActivitityContent.getData().getType());
		contentValues.put("type_name", serverMissionActivitityContent.getData().getType_name());
		contentValues.put("start_time", serverMissionActivitityContent.getData().getStart_time());
		contentValues.put("end_time", serverMissionActivitityContent.getData().getEnd_time());
		contentValues.put("image_type", serverMissionActivitityContent.getData().getImage_type());
		contentValues.put("image_pointer", serverMissionActivitityContent.getData().getImage_pointer());
		contentValues.put("book_list_flag", serverMissionActivitityContent.getData().getBook_list_flag());
		
		contentValues.put("description", serverMissionActivitityContent.getData().getContent().getDescription());
		contentValues.put("activity_url", serverMissionActivitityContent.getData().getContent().getActivity_url());
		contentValues.put("button_label", serverMissionActivitityContent.getData().getContent().getButton_label());		
		contentValues.put("button_action", serverMissionActivitityContent.getData().getContent().getButton_action());
		contentValues.put("reply_status", serverMissionActivitityContent.getData().getContent().getReply_status());		

		List<ServerMissionActivitityContent.ContentData.Conditions> conditionList = serverMissionActivitityContent.getData().getConditions();
		// With no conditions, no condition rows are written and the content row gets no condition
		// string.
		int cLen = conditionList.size();
		if (cLen > 0) {
			String conditionStr = "";
			for (int j = 0; j < cLen; j++) {
				ServerMissionActivitityContent.ContentData.Conditions conditions = conditionList.get(j); 
				ContentValues contentValuesC = new ContentValues();
				contentValuesC.put("userId", userId);
				contentValuesC.put("dataId", serverMissionActivitityContent.getData().getMission_id());
				contentValuesC.put("name", conditions.getName());
				contentValuesC.put("type", conditions.getType());				
				if (conditions.getType() == 1) {
					contentValuesC.put("rent_status", conditions.getRent_status());
					// conditionStr gets one formatted entry per recognised condition type. A
					// condition of any other type still gets a row with name and type, but adds
					// nothing to the string.
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1, 
							StringUtil.DELIMITER2, 
							conditions.getName(),
							conditions.getType() + "",
							conditions.getRent_status());			
				} else if (conditions.getType() == 2) {
					contentValuesC.put("sign_in_times", conditions.getSign_in_times());
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1, 
							StringUtil.DELIMITER2, 
							conditions.getName(),
							conditions.getType() + "");
				} else if (conditions.getType() == 4){
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1, 
							StringUtil.DELIMITER2, 
							conditions.getName(),
							conditions.getType() + "",
							conditions.getCost());
				} else if (conditions.getType() == 5) {
					contentValuesC.put("cost", conditions.getCost());
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
							StringUtil.DELIMITER2,
							conditions.getName(),
							conditions.getType() + "",
							conditions.getCost());
				} else if (conditions.getType() == 6) {
					contentValuesC.put("book_type", conditions.getBook_type());		
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
							StringUtil.DELIMITER2,
							conditions.getName(),
							conditions.getType() + "",
							conditions.getBook_type());
					// Only book types other than "isbn" (any case) produce download-list rows.
					// getBook_type() must be non-null here.
					if (!conditions.getBook_type().equalsIgnoreCase("isbn")) {
						List<ServerMissionActivitityContent.ContentData.BookList> booklist = conditions.getBook_list();
						String bookListStr = "";
						for (int i = 0; i < booklist.size(); i++) {
							ServerMissionActivitityContent.ContentData.BookList bookListObj = booklist.get(i);
							ContentValues contentValuesListObj = new ContentValues();
							contentValuesListObj.put("userId", userId);
							contentValuesListObj.put("dataId", missionId);
							contentValuesListObj.put("productId", bookListObj.getProductId());
							contentValuesListObj.put("productName", bookListObj.getProductName());
							contentValuesListObj.put("coverImage", bookListObj.getCoverImage());
							contentValuesListObj.put("big_image", bookListObj.getBig_image());
							// keep the clicked state of books that were already stored
							int isClicked=0;
							// Each stored id that matches is removed from previousDownloadList
							// before the break. Every clicked id therefore restores the flag only
							// once. If a product id appears twice in the new list but was stored
							// once, only its first occurrence gets isClicked = 1. Breaking right
							// after the remove keeps the shifted indices from being read.
							for(int p = 0; p<previousDownloadList.size(); p++) {
								if(bookListObj.getProductId().equals(previousDownloadList.get(p))) {
									previousDownloadList.remove(p);
									isClicked =1;
									break;
								}
							}
							contentValuesListObj.put("isClicked", isClicked);
							contentValuesListDownloadList.add(contentValuesListObj);
							bookListStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
									StringUtil.DELIMITER2,
									bookListObj.getProductId(),
									bookListObj.getProductName(),
									bookListObj.getCoverImage(),
									bookListObj.getBig_image());
						}
						contentValuesC.put("book_list", bookListStr);
						// Each type 6 condition overwrites book_list on the content row, so with
						// several such conditions the last one's list is kept.
						contentValues.put("book_list", bookListStr);
					}	
				} else if (conditions.getType() == 7) {
					contentValuesC.put("book_type", conditions.getReading_time());	
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
							StringUtil.DELIMITER2,
							conditions.getName(),
							conditions.getType() + "",
							conditions.getReading_time());
				} else if (conditions.getType() == 8) {
					contentValuesC.put("book_type", conditions.getPkg_id());
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
							StringUtil.DELIMITER2,
							conditions.getName(),
							conditions.getType() + "",
							conditions.getPkg_id());
				}
				contentValuesListCondition.add(contentValuesC);
			}
			contentValues.put("", conditionStr);
		}

		contentValuesList.add(contentValues);

		String [] whereArgs = new String[] {userId, missionId};
		// Old rows for this user and mission are cleared from all three tables before any insert,
		// so a refresh replaces rather than appends. The deletes run even when the new lists are
		// empty, which leaves those tables with no rows for the mission.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityContent, "userId = ? AND dataId = ? ", whereArgs);
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityCondition, "userId = ? AND dataId = ? ", whereArgs);
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityDownloadList, "userId = ? AND dataId = ? ", whereArgs);

		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityContent, tmp);
		}
		if (contentValuesListCondition.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesListCondition.size()];
			contentValuesListCondition.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityCondition, tmp);
		}
		if (contentValuesListDownloadList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesListDownloadList.size()];
			contentValuesListDownloadList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityDownloadList, tmp);
		}

        previousDownloadList.clear();
		contentValuesList.clear();
		contentValuesListCondition.clear();
		contentValuesListDownloadList.clear();
	}

	/**
	 * Sign-in rows for the mission are replaced. An empty data list leaves none.
	 */
	public void parseMissionSignIn(String userId, String missionId, ServerSignInData serverSignInData) {
		String [] whereArgs = new String[] {userId, missionId};
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionSignIn, "userId = ? AND dataId = ? ", whereArgs);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		int len = serverSignInData.getData().size();
		for (int i = 0; i < len; i++) {
			ContentValues contentValuesSignIn = new ContentValues();
			contentValuesSignIn.put("userId", userId);
			contentValuesSignIn.put("dataId", missionId);
			contentValuesSignIn.put("created_at", serverSignInData.getData().get(i).getCreated_at());						
			contentValuesList.add(contentValuesSignIn);
		}

		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionSignIn, tmp);
		}
		contentValuesList.clear();
	}

	/**
	 * All exchange rows for the user are replaced, keyed by the server's exchange id.
	 */
	public void parseMissionExchange(String userId, ServerMissionExchanges exchanges) {

		String [] whereArgs = new String[] {userId};
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionExchange, "userId = ? ", whereArgs);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();

		List<ServerMissionExchanges.ExchangeData> exchangeList = exchanges.getData();
		int len = exchangeList.size();
		for (int i = 0; i < len; i++) {
			ContentValues contentValues = new ContentValues();
			ServerMissionExchanges.ExchangeData exchangeData = exchangeList.get(i);
			contentValues.put("userId", userId);
			contentValues.put("dataId", exchangeData.getId());
			contentValues.put("main_title", exchangeData.getMain_title());
			contentValues.put("sub_title", exchangeData.getSub_title());
			contentValues.put("point_id", exchangeData.getPoint_id());
			contentValues.put("start_time", exchangeData.getStart_time());
			contentValues.put("end_time", exchangeData.getEnd_time());
			contentValues.put("icon_image", exchangeData.getIcon_image());
			contentValues.put("point", exchangeData.getPoint());

			contentValues.put("pkg_id", exchangeData.getPkg_id());
			contentValues.put("name", exchangeData.getName());
			contentValues.put("subname", exchangeData.getSubname());
			contentValues.put("days", exchangeData.getDays());

			contentValuesList.add(contentValues);
		}
		
		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionExchange, tmp);
		}
		contentValuesList.clear();
	}

	public void parseMissionExchangeRecord(String userId, ServerMissionExchangeRecord record, MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE type) {
			
		// recordType stores the enum ordinal, so reordering the EXCHANGE_RECORD_TYPE constants
		// changes which stored rows each type matches.
		String [] whereArgs = new String[] {userId, "" + type.ordinal()};
		// The delete runs before the code check, so a non-200 response still clears the stored
		// records of this type.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionExchangeRecord, "userId = ? AND recordType = ? ", whereArgs);

		if (record.getCode() == 200) {
			List<ContentValues> contentValuesList = new ArrayList<ContentValues>();

			List<ServerMissionExchangeRecord.RecordData> list = record.getData();
			int len = list.size();
			for (int i = 0; i < len; i++) {
				ContentValues contentValues = new ContentValues();
				ServerMissionExchangeRecord.RecordData recordData = list.get(i);
				contentValues.put("userId", userId);
				contentValues.put("recordType", type.ordinal() + "");
				try {
					// No time zone is set, so the pattern is read in the device's default zone.
					// dataId then holds epoch milliseconds.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dt = sdf.parse(recordData.getCreated_at());
					contentValues.put("dataId", dt.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
					// On a parse failure the current time is stored as text instead. Records that
					// fail within the same millisecond get the same dataId. A null created_at
					// throws NullPointerException, which is not caught here.
					contentValues.put("dataId", System.currentTimeMillis() + "");
				}
				contentValues.put("item_name", recordData.getItem_name());
				contentValues.put("created",recordData.getCreated_at());
				contentValues.put("point", recordData.getPoints() + "");
				contentValuesList.add(contentValues);
			}

			if (contentValuesList.size() > 0) {
				ContentValues[] tmp = new ContentValues[contentValuesList.size()];
				contentValuesList.toArray(tmp);
				cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionExchangeRecord, tmp);
			}
			contentValuesList.clear();
		} else {
			// The rows were already deleted above and nothing is inserted on this path, so
			// observers of the record URI are told explicitly to reload.
			cxt.getContentResolver().notifyChange(BookDBProvider.URI_MissionExchangeRecord,null);
		}
	}
	
	public void parseMissionAwards(String userId, List<ServerMissionAwards.AwardsData> awardsDataList) {
		if (awardsDataList == null) {
			return;
		}
		// Read award ids are fetched before the delete so the read flag survives the refresh.
		// Awards not seen before get "0".
		ArrayList<Integer> readAwardsList = BookDBManager.getInst().getMissionAwardsReadMissionIds(userId);
		
		String[] whereArgs = {userId};
		// Every award row for the user is removed, so awards missing from the new list disappear.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionAwards, "userId = ? ",	whereArgs);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		List<ContentValues> contentResourcesList = new ArrayList<ContentValues>();
		
		int len = awardsDataList.size();
		for (int i = 0; i < len; i++) {
			ServerMissionAwards.AwardsData awardsData = awardsDataList.get(i);
			int dataId = awardsData.getId();
			ContentValues contentValues = new ContentValues();

			contentValues.put("userId", userId);
			contentValues.put("dataId", dataId);
			contentValues.put("name", awardsData.getName());
			contentValues.put("title", awardsData.getTitle());
			contentValues.put("image_type", awardsData.getImage_type());
			contentValues.put("image_pointer", awardsData.getImage_pointer());
			contentValues.put("expiration", awardsData.getExpiration());

			// check and set read flag
			contentValues.put("read", readAwardsList.contains(dataId) ? "1" : "0");

			List<ServerMissionAwards.AwardsData.ResourcesData> resources = awardsData.getResources();
			int resourcesSize = resources.size();

			if (resourcesSize > 0) {
				String resourcesStr = "";
				for (int j = 0; j < resourcesSize; j++) {
					ServerMissionAwards.AwardsData.ResourcesData resData = resources.get(j); 
					ContentValues resourceValue = new ContentValues();

					resourceValue.put("userId", userId);
					resourceValue.put("dataId", dataId);
					resourceValue.put("type", resData.getType());
					resourceValue.put("limitation", resData.getLimitation());
					resourceValue.put("type_name", resData.getType_name());
					resourceValue.put("points", resData.getPoints());
					resourceValue.put("reply_status", resData.getReply_status());
					// data_reply is put only when present. The resource string below still appends
					// it with + "", so a null reply is written there as the text "null".
					if (resData.getData_reply() != null) {
						resourceValue.put("data_reply", resData.getData_reply());
					}

					contentResourcesList.add(resourceValue);
					resourcesStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
							StringUtil.DELIMITER2,
							resData.getType()+"",
							resData.getLimitation()+"",
							resData.getType_name()+"",
							resData.getPoints()+"",
							resData.getData_reply()+"",
							resData.getReply_status()+"");
				}

				contentValues.put("resources",resourcesStr);
			}
			contentValuesList.add(contentValues);
		}

		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwards, tmp);
		}
		if (contentResourcesList.size() > 0) {
			ContentValues[] resourceValues = new ContentValues[contentResourcesList.size()];
			contentResourcesList.toArray(resourceValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwardsResources, resourceValues);
		}
		contentValuesList.clear();
		contentResourcesList.clear();
	}
	
	public void parseMissionAwardsContent(String userId, ServerMissionAwardsContent.AwardsData awardsDataContent) {
		if (awardsDataContent == null) {
			return;
		}
		String[] whereClause = {userId, String.valueOf(awardsDataContent.getId())};
		// Only this award's row is replaced. Its siblings from parseMissionAwards stay as they
		// are.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionAwards, "userId = ? AND dataId = ?", whereClause);

		int dataId = awardsDataContent.getId();
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		List<ContentValues> contentResourcesList = new ArrayList<ContentValues>();

		ContentValues contentValues = new ContentValues();
		contentValues.put("userId", userId);
		contentValues.put("dataId", dataId);
		contentValues.put("name", awardsDataContent.getName());
		contentValues.put("title", awardsDataContent.getTitle());
		contentValues.put("image_type", awardsDataContent.getImage_type());
		contentValues.put("image_pointer", awardsDataContent.getImage_pointer());
		contentValues.put("expiration", awardsDataContent.getExpiration());

		// An award whose content has been loaded counts as clicked and read
		contentValues.put("read", "1");

		// Content
		ServerMissionAwardsContent.AwardsData.InfoData infoData = awardsDataContent.getInfo();
		contentValues.put("description", infoData.getDescription());
		contentValues.put("notice", infoData.getNotice());
		contentValues.put("action_type", infoData.getAction_type());
		contentValues.put("action_pointer", infoData.getAction_pointer());
		contentValues.put("button_label", infoData.getButton_label());
		contentValues.put("figure_label", infoData.getFigure_label());
		contentValues.put("slogan", infoData.getSlogan());
		contentValues.put("info_name", infoData.getName());

		List<ServerMissionAwardsContent.AwardsData.ResourcesData> resources = awardsDataContent.getResources();
		int resourcesSize = resources.size();

		if (resourcesSize > 0) {
			String resourcesStr = "";
			for (int j = 0; j < resourcesSize; j++) {
				ServerMissionAwardsContent.AwardsData.ResourcesData resData = resources.get(j); 
				ContentValues resourceValue = new ContentValues();

				resourceValue.put("userId", userId);
				resourceValue.put("dataId", dataId);
				resourceValue.put("type", resData.getType());
				resourceValue.put("limitation", resData.getLimitation());
				resourceValue.put("type_name", resData.getType_name());
				resourceValue.put("points", resData.getPoints());
				resourceValue.put("serial_no", resData.getSerial_no());
				resourceValue.put("reply_status", resData.getReply_status());
				if (resData.getData_reply() != null) {
					resourceValue.put("data_reply", resData.getData_reply());
				}

				contentResourcesList.add(resourceValue);
				resourcesStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
						StringUtil.DELIMITER2,
						resData.getType()+"",
						resData.getLimitation()+"",
						resData.getType_name()+"",
						resData.getPoints()+"",
						resData.getData_reply()+"",
						resData.getReply_status()+"");
			}

			contentValues.put("resources",resourcesStr);
		}

		contentValuesList.add(contentValues);

		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwards, tmp);
		}
		if (contentResourcesList.size() > 0) {
			ContentValues[] resourceValues = new ContentValues[contentResourcesList.size()];
			contentResourcesList.toArray(resourceValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwardsResources, resourceValues);
		}
		contentValuesList.clear();
		contentResourcesList.clear();
	}

	public void parseMissionActivitySearchList(ServerMissionActivitySearchList serverMissionActivitySearchList) {
		String userId = SystemManager.getInstance().getCurrentUser();

		String [] whereArgs = new String[] {userId};
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivitySearchList, "userId = ? ", whereArgs);
		// The id is in seconds, and the three rows get consecutive ids. For example, 5,000,999 ms
		// gives 5000, 5001, 5002. Ids from an earlier call may overlap these, but that call's rows
		// were deleted just above.
		long dataId = System.currentTimeMillis() / 1000L;
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();

		for(int i = 0; i < 3; i++) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("userId", userId);
			contentValues.put("dataId", dataId + "");
			dataId++;
			contentValuesList.add(contentValues);
		}

		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivitySearchList, tmp);
		}
		contentValuesList.clear();
	}

	public void parseMissionActivityAnswerDownloadList(ServerMissionActivityAnswerDownloadList serverMissionActivityAnswerDownloadList) {
		String userId = SystemManager.getInstance().getCurrentUser();

		String [] whereArgs = new String[] {userId};
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityAnswerDownloadList, "userId = ? ", whereArgs);
		// There is a single row per user, with an id in seconds since the epoch.
		long dataId = System.currentTimeMillis() / 1000L;
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		ContentValues contentValues = new ContentValues();
		contentValues.put("userId", userId);
		contentValues.put("dataId", dataId + "");
		contentValuesList.add(contentValues);

		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityAnswerDownloadList, tmp);
		}
		contentValuesList.clear();
	}

	/**
	 * Queues the request and returns its id at once. The result arrives later through the task
	 * logic, matched by this id.
	 */
	public long getMissionAuthTokenV5(MissionAuthTokenRequestParam param) {
		long requestId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_AUTH_TOKEN_v5, param);
		return requestId;
	}
	
	/**
	 * Unlike the queued V5 calls, this one returns only after executeHttp returns. The result is
	 * false for a null param or any exception, and the exception is only printed.
	 */
	public boolean clearMissionAuthTokenV5(MissionTokenLogoutRequestParam param) {
		if (param == null) {
			return false;
		}
		
		boolean result = false;
		long requestID = Request.generateRequestId(GetMissionTokenLogoutRequestV5.class, true);	
		GetMissionTokenLogoutRequestV5 request = new GetMissionTokenLogoutRequestV5(requestID, param);
		try {
			result = request.executeHttp();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public long getMissionPointsV5(MissionPointsRequestParam param) {
		long requestId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_POINTS_v5, param);
		return requestId;
	}
	
	/**
	 * Returns true once the points request is queued, not when points arrive. Returns false when
	 * no mission token is stored for the current user.
	 */
	public boolean syncMissionPointsV5() {
		String userId = SystemManager.getInstance().getCurrentUser();
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if (token == null) {
			return false;
		}
		// Both token values from the stored MissionToken are passed with the user id.
		MissionPointsRequestParam param = new MissionPointsRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
		getInstance().getMissionPointsV5(param);
		return true;
	}

	/**
	 * Queues the activity request and returns its id. The response is handled elsewhere.
	 */
	public long syncMissionActivityV5(MissionActivityRequestParam param) {
		long requestId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_V5, param);
		return requestId;
	}

	/**
	 * Queues the activity-content request and returns its id. Storing the result is done by
	 * parseMissionActivityContent.
	 */
	public long syncMissionActivityContentV5(MissionActivityContentRequestParam param) {
		long requestId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_CONTENT_V5, param);
		return requestId;
	}
	
}

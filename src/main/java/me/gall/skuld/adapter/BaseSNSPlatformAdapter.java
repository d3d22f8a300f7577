/*
 * Shared base for platform adapters that takes its settings from the app manifest. init reads
 * three ID-mapping strings and the app key, secret and ID as meta-data, through the context held
 * by SNSPlatformManager. The getters then expose these values to subclasses and callers. The
 * manager's context must therefore be set before init runs, as SNSPlatformManager.init does.
 * Because the class is package-private, it can only be extended inside me.gall.skuld.adapter,
 * which is the package the manager loads adapters from.
 */
package me.gall.skuld.adapter;

import java.util.Map;

import me.gall.skuld.SNSPlatformManager;
import me.gall.skuld.util.Configuration;
import me.gall.skuld.util.DataMapper;

abstract class BaseSNSPlatformAdapter implements SNSPlatformAdapter {

	/** Entry: SKULD_LEADERBOARD_ID_MAPPER */
	public static final String META_TAG_SKULD_LEADERBOARD_ID_MAPPER = "SKULD_LEADERBOARD_ID_MAPPER";
	/** Entry: SKULD_ARCHIEVEMENT_ID_MAPPER */
	public static final String META_TAG_SKULD_ARCHIEVEMENT_ID_MAPPER = "SKULD_ARCHIEVEMENT_ID_MAPPER";
	/** Entry: SKULD_BILLING_ID_MAPPER */
	public static final String META_TAG_SKULD_BILLING_ID_MAPPER = "SKULD_BILLING_ID_MAPPER";

	/** Entry: SKULD_ADAPTER_APP_ID */
	public static final String META_TAG_SKULD_ADAPTER_APP_ID = "SKULD_ADAPTER_APP_ID";
	/** Entry: SKULD_ADAPTER_APP_SECRET */
	public static final String META_TAG_SKULD_ADAPTER_APP_SECRET = "SKULD_ADAPTER_APP_SECRET";
	/** Entry: SKULD_ADAPTER_APP_KEY */
	public static final String META_TAG_SKULD_ADAPTER_APP_KEY = "SKULD_ADAPTER_APP_KEY";

	/**
	 * Each mapper stays null unless its meta value is present or a setter assigns one.
	 */
	private DataMapper<String> leaderboardIdMapper;
	private DataMapper<String> achievementIdMapper;
	private DataMapper<String> billingIdMapper;

	private String appId;
	private String appSecret;
	private String key;

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public void setAchievementIdMapper(DataMapper<String> achievementIdMapper) {
		this.achievementIdMapper = achievementIdMapper;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	public void init(Map<String, String> map) {
		String mapper = Configuration
				.getManifestMetaValue(SNSPlatformManager.getContext(), META_TAG_SKULD_LEADERBOARD_ID_MAPPER);
		if (mapper != null) {
			// The meta value holds entries separated by semicolons, and the pieces reach
			// DataMapper.parse as one array, e.g. "a;b" gives {"a", "b"}.
			setLeaderboardIdMapper(new DataMapper<String>().parse(mapper.split(";")));
		}
		mapper = Configuration.getManifestMetaValue(SNSPlatformManager.getContext(),
				META_TAG_SKULD_ARCHIEVEMENT_ID_MAPPER);
		if (mapper != null) {
			setAchievementIdMapper(new DataMapper<String>().parse(mapper.split(";")));
		}
		mapper = Configuration.getManifestMetaValue(SNSPlatformManager.getContext(),
				META_TAG_SKULD_BILLING_ID_MAPPER);
		if (mapper != null) {
			setBillingIdMapper(new DataMapper<String>().parse(mapper.split(";")));
		}
		// Unlike the mappers, the key, secret and ID are assigned with no null check, so these
		// lookups replace any value set earlier through the setters.
		String value = Configuration.getManifestMetaValue(SNSPlatformManager.getContext(),
				META_TAG_SKULD_ADAPTER_APP_KEY);
		setKey(value);
		value = Configuration.getManifestMetaValue(SNSPlatformManager.getContext(), META_TAG_SKULD_ADAPTER_APP_SECRET);
		setAppSecret(value);
		value = Configuration.getManifestMetaValue(SNSPlatformManager.getContext(), META_TAG_SKULD_ADAPTER_APP_ID);
		setAppId(value);
	}

	public void setBillingIdMapper(DataMapper<String> billingIdMapper) {
		this.billingIdMapper = billingIdMapper;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setLeaderboardIdMapper(DataMapper<String> leaderboardIdMapper) {
		this.leaderboardIdMapper = leaderboardIdMapper;
	}

	/**
	 * Returns the app ID read from SKULD_ADAPTER_APP_ID.
	 */
	public String getId() {
		return appId;
	}

	public String getKey() {
		return key;
	}

	public DataMapper<String> getLeaderboardIdMapper() {
		return leaderboardIdMapper;
	}

	public DataMapper<String> getAchievementIdMapper() {
		return achievementIdMapper;
	}

	public DataMapper<String> getBillingIdMapper() {
		return billingIdMapper;
	}

	public void setKey(String key) {
		this.key = key;
	}

}

package net.evvonor.models;

/**
 * A cloud share token: the map it opens, its access level and its secret.
 */
public class ShareModel {
	private Long mapID;
	private int level;
	private String secret;

	public ShareModel(Long mapID, int level, String secret) {
		this.mapID = mapID;
		this.level = level;
		this.secret = secret;
	}

	public Long getMapID() {
		return mapID;
	}

	public String getSecret() {
		return secret;
	}
}

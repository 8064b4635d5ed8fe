package cgl.narada.matching;

/**
 * Stand-in for the broker's subscription profile: the topic subscribed to.
 */
public class Profile {
	public final String topic;

	public Profile(String topic) {
		this.topic = topic;
	}
}

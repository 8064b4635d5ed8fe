package cgl.narada.service.client;

/**
 * Stand-in for the broker client's entry point.
 */
public class SessionService {
	public static ClientService getClientService(int entityId) {
		return new ClientService(entityId);
	}
}

/*
 * Enumerates online and offline network states; toString gives each state's lowercase analytics
 * label.
 */
package is.today.restaurants.analytics;

public enum NetworkStatus
{
	ONLINE("online"),
	OFFLINE("offline");
	
	String _status;
	
	private NetworkStatus(String status)
	{
		_status = status;
	}
	
	@Override
	public String toString()
	{
		return _status;
	}

}

/*
 * Holds whether content can be viewed instantly and a folio location, from which setFolioLocation
 * derives an asset base by dropping the location's last slash-separated segment.
 */
package is.today.restaurants.instantviewing;

public class ContentProviderLocationReponse
{
	private boolean _isInstantViewable = false;
	private String _folioLocation;
	private String _assetBase;

	public void setInstantViewable(boolean isInstantViewable)
	{
		_isInstantViewable = isInstantViewable;
	}

	public boolean getInstantViewable()
	{
		return _isInstantViewable;
	}

	public void setFolioLocation(String folioLocation)
	{
		_folioLocation = folioLocation;
		calcAssetBase();
	}

	public String getAssetBase()
	{
		return _assetBase;
	}

	/**
	 * Joins every token but the last with "/". For example, "a/b/folio.xml" splits into three
	 * tokens, the loop covers indexes 0 and 1, and the result is "a/b". A location with no slash
	 * yields "".
	 */
	private void calcAssetBase()
	{
		StringBuilder assetBaseBuilder = new StringBuilder();
		String[] tokens = _folioLocation.split("/");
		int tokenCount = tokens.length;
		for (int index = 0; index < tokenCount - 1; index++)
		{
			assetBaseBuilder.append(tokens[index]);
			if (index < tokenCount - 2)
			{
				assetBaseBuilder.append("/");
			}
		}
		_assetBase = assetBaseBuilder.toString();
	}
}

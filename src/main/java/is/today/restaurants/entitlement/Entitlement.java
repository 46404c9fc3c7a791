/*
 * Value object for one entitlement that can be compared by value. equals and hashCode both use all
 * four fields through Guava's null-tolerant helpers, so two entitlements with the same values,
 * nulls included, are equal and share a hash. The fields are public and mutable; changing one
 * after the object is put in a hash-based collection changes its hash.
 */
package is.today.restaurants.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Entitlement
{
	public String productId = null;
	public String type = null;
	public String subscriberId = null;
	public String subscriberType = null;
	
	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
				.add("productId", productId)
				.add("type", type)
				.add("subscriberId", subscriberId) 
				.add("subscriberType", subscriberType)
				.toString();
	}
	
	@Override
	public int hashCode(){
		return Objects.hashCode(productId, type, subscriberId, subscriberType);
	}
	
    @Override
	public boolean equals(final Object obj)
	{
		boolean isEqual = false;
		// instanceof is false for null and for other types, so those compare unequal without a
		// cast.
		if(obj instanceof Entitlement)
		{
			Entitlement reference = (Entitlement) obj;
			
			if(Objects.equal(productId, reference.productId) &&
					Objects.equal(type, reference.type) &&
					Objects.equal(subscriberId, reference.subscriberId) &&
					Objects.equal(subscriberType, reference.subscriberType)	)
			{				
				isEqual = true;				
			}									
		}
		return isEqual;
	}
}

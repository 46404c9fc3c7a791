/*
 * Tracks operations between their registration and their completion.
 */
package is.today.restaurants.library.operation;

public interface OperationOwner {

    public void registerOperation(Operation<?> op);

    public void operationComplete(Operation<?> op);

}

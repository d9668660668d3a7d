/*
 * Gives binding a single root property, so a parameter named objectRequest.userId reaches
 * ObjectRequest.setUserId through this wrapper's accessors.
 */
package bo;

/**
 * Wrapper the endpoints bind from request parameters named objectRequest.*; the inner request
 * stays null when no such parameter is sent.
 */
public class ObjectRequestSimple {
    private ObjectRequest objectRequest;

    public ObjectRequest getObjectRequest() {
        return objectRequest;
    }

    public void setObjectRequest(ObjectRequest objectRequest) {
        this.objectRequest = objectRequest;
    }
}

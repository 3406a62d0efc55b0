package hz.webapi;

/**
 * Listener for web API requests.
 */
public interface WebAPIListener {

    /**
     * Reports that the request has started.
     */
    public void onStart();

    /**
     * Reports that the request has failed.
     * 
     * @param errorId
     *            the error code
     * @param errorMessage
     *            the error message
     */
    public void onFail(int errorId, String errorMessage);

    /**
     * Reports a successful result.
     * 
     * @param result
     *            the result
     */
    public void onSuccess(String result);

    /**
     * Reports that the request has finished.
     */
    public void onFinish();

}

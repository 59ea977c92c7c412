package jaltetro.convenienthttp;

/**
 * Title:        HTTPStatusListener.java
 * 
 * Description:  An interface which defines the update interface which will be
 *               used to send information about the progress of http requests.
 */
public interface HTTPStatusListener {

	public final static int BEGINING_SECURE = 10;
	public final static int BEGINING_NOT_SECURE = 20;
	public final static int CREATED_SOCKET = 100;
	public final static int PERFORMED_HANDSHAKE = 110;
	public final static int GETTING_OUTPUT_STREAM = 115;
	public final static int GOT_OUTPUT_STREAM = 120;
	public final static int SENDING_DATA = 130;
	public final static int SENT_DATA = 135;
	public final static int GETTING_INPUT_STREAM = 140;
	public final static int GOT_INPUT_STREAM = 145;
	public final static int RECEIVING_RESPONSE = 150;
	public final static int FINISHED_RECEIVING_RESPONSE = 155;
	public final static int CLOSING_INPUT_STREAM = 160;
	public final static int CLOSING_OUTPUT_STREAM = 170;
	public final static int CLOSING_SOCKET = 180;
	public final static int SOCKET_CLOSED = 185;
	public final static int RETURNING_CONTENT = 190;
	public final static int FINISHED = 200;
   
   public void statusUpdated( int status );
   
}

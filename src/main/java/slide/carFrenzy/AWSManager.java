/*
 * Keeps one static S3 client that AWS_Init must build from a key pair before AWS_Upload runs; each
 * upload sends a local file to the carfrenzy bucket and posts the outcome through
 * SlideUtil.PostNotificationSafe.
 */
package slide.carFrenzy;

import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;

public class AWSManager {

	/**
	 * Null until AWS_Init runs, so an earlier upload throws and takes the failure branch.
	 */
	private static AmazonS3Client m_s3Client;

	// ==============================================================================
	///	- init
	// ==============================================================================
	@SuppressWarnings("deprecation")
	public static void AWS_Init(String accessKey_, String secretKey_)
	{
		AWSCredentials credentials = new BasicAWSCredentials(accessKey_, secretKey_);
		m_s3Client = new AmazonS3Client(credentials);
	}

	// ==============================================================================
	/// - upload file
	// ==============================================================================
	public static void AWS_Upload(String data_)
	{
		try {
			// local file | s3 file name
			String[] tokens = data_.split("`");
			// data_ is the local path and S3 key joined by a backtick, e.g.
			// "/sdcard/a.log`logs/a.log"; without a backtick tokens[1] throws and the failure
			// notice is sent.
			File file = new File(tokens[0]);
			Log.d("dd", "cp1 upload "+tokens[0]+","+tokens[1]);

			m_s3Client.putObject(new PutObjectRequest(
					"carfrenzy",
					tokens[1],
					file));

			// The whole input is echoed back, prefixed S^ here and F^ on failure.
			SlideUtil.PostNotificationSafe("AWS_Upload", "S^"+data_, false);
		} catch (final Exception exception) {
			Log.d("dd", "cp1 ex AWS_Upload "+SlideUtil.Stack2String(exception));

			SlideUtil.PostNotificationSafe("AWS_Upload", "F^"+data_, false);
		}
	}
}

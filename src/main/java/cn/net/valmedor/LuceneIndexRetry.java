/*
 * Runs an IndexOperation once and decides which failures end it quietly. Lucene index damage and
 * missing-file errors are logged, reported to the heartbeat and turned into a null result. Every
 * other Throwable is rethrown unchanged through SneakyThrows, so callers see it even though the
 * method declares no checked exceptions.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;

import com.alipay.bluewhale.core.utils.StormUtils;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneIndexRetry {

	public static Logger log = LoggerFactory.getLogger("zalsaza.LuceneIndexTry");

	@SneakyThrows
	public static Object runWithRetry(IndexOperation operation,String exceptionmsg)
	{
		try
		{
			// On success the operation's own result is passed back.
			return operation.execute();
		}
		catch(java.io.EOFException e)
		{
			log.error("####LuceneIndexTry_"+e.getClass().getSimpleName()+"####:"+exceptionmsg,e);
			HeartBeatRunTimeExceptions.reportException("LuceneIndexTry_"+e.getClass().getSimpleName(),e);
		}
		catch(org.apache.lucene.index.IndexFormatTooNewException e)
		{
			log.error("####LuceneIndexTry_"+e.getClass().getSimpleName()+"####:"+exceptionmsg,e);
			HeartBeatRunTimeExceptions.reportException("LuceneIndexTry_"+e.getClass().getSimpleName(),e);
		}
		catch(org.apache.lucene.index.IndexFormatTooOldException e)
		{
			log.error("####LuceneIndexTry_"+e.getClass().getSimpleName()+"####:"+exceptionmsg,e);
			HeartBeatRunTimeExceptions.reportException("LuceneIndexTry_"+e.getClass().getSimpleName(),e);
		}
		catch(org.apache.lucene.index.CorruptIndexException e)
		{
			log.error("####LuceneIndexTry_"+e.getClass().getSimpleName()+"####:"+exceptionmsg,e);
			HeartBeatRunTimeExceptions.reportException("LuceneIndexTry_"+e.getClass().getSimpleName(),e);
		}
		catch(org.apache.lucene.index.IndexNotFoundException e)
		{
			log.error("####LuceneIndexTry_"+e.getClass().getSimpleName()+"####:"+exceptionmsg,e);
			HeartBeatRunTimeExceptions.reportException("LuceneIndexTry_"+e.getClass().getSimpleName(),e);
		}
		catch(java.io.FileNotFoundException e)
		{
			log.error("####LuceneIndexTry_"+e.getClass().getSimpleName()+"####:"+exceptionmsg,e);
			HeartBeatRunTimeExceptions.reportException("LuceneIndexTry_"+e.getClass().getSimpleName(),e);
		}
		catch(Throwable e)
		{
			// Wrapped failures are matched by text. The stringified error is searched for the same
			// exception class names, so an index error that shows up in the text of a wrapping
			// exception is still swallowed and reported rather than rethrown.
			log.error("####LuceneIndexTry_"+e.getClass().getSimpleName()+"####:"+exceptionmsg,e);

			String eerror = StormUtils.stringify_error(e);
			if(eerror.indexOf("java.io.EOFException")>= 0 || eerror.indexOf("org.apache.lucene.index.IndexFormatTooNewException")  >= 0
					|| eerror.indexOf("org.apache.lucene.index.IndexFormatTooOldException")  >= 0|| eerror.indexOf("org.apache.lucene.index.CorruptIndexException") >= 0
					|| eerror.indexOf("org.apache.lucene.index.IndexNotFoundException") >= 0
					|| eerror.indexOf("java.io.FileNotFoundException") >= 0)
			{
				HeartBeatRunTimeExceptions.reportException("LuceneIndexTry_"+e.getClass().getSimpleName(),e);
			}
			else
			{
				throw e;
			}
		}
		// Reached only after a swallowed failure, so null marks an operation that did not
		// complete.
		return null;
	}

}

/*
 * Stores one byte-array header per tag as a file in a temp directory and keeps it in an unbounded
 * in-memory cache keyed by the file's absolute path. The constructor empties and recreates the
 * directory. write saves the file and then seeds the cache with the same array, so a later read of
 * that tag is served from memory. On a cache miss, read loads the first mFrameSize bytes from
 * disk, and it returns null if that load fails.
 */
package tv.dalvorio.dalvorio.codec;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import tv.dalvorio.dalvorio.utils.FileUtils;

public class SegmentHeaderWriter {
	private final String mTempPath;
	private final int mFrameSize;
	private final int mWriteBufferSize;
	
	/**
	 * On a miss, the loader reads at most mFrameSize bytes from the file at the key path. A
	 * missing file makes it return null, which Guava rejects with InvalidCacheLoadException, and
	 * read catches that.
	 */
	private final LoadingCache<String, byte[]> mCache = CacheBuilder.newBuilder().build(new CacheLoader<String, byte[]> () {
		@Override
		public byte[] load(String key) throws Exception {
			FileInputStream fis = null;
			
			try {
				fis = new FileInputStream(new File(key));
				byte[] b = new byte[mFrameSize];
				fis.read(b);
				
				return b;
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if(fis != null) {
					fis.close();
				}
			}

			return null;
		}
	});
	
	/**
	 * Any files left from earlier use of tempPath are deleted here. The write buffer size is
	 * frameSize / 8, so 4096 gives 512, and a frameSize below 8 gives 0, which makes
	 * BufferedOutputStream throw IllegalArgumentException on every write.
	 */
	public SegmentHeaderWriter(String tempPath, int frameSize) {
		mTempPath = tempPath;
		mFrameSize = frameSize;
		
		//write buffer is an eighth of the frame size
		mWriteBufferSize = mFrameSize / 8;

		//delete the temp path files and recreate the directory
		FileUtils.deleteFiles(tempPath);
		new File(tempPath).mkdirs();
	}
	
	/**
	 * Overwrites the file for the tag and rethrows write failures unchecked. The cache is filled
	 * only after the stream is closed, so a failed write leaves the cache unchanged.
	 */
	public void write(String tag, byte[] header) {
		BufferedOutputStream bos = null;
		String filePath = constructAbsPath(tag);
		
		try {
			bos =  new BufferedOutputStream(new FileOutputStream(new File(filePath)), 
					mWriteBufferSize);
			
			bos.write(header);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if(bos != null) {
				try {
					bos.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		//trigger the cache filling
		mCache.put(filePath, header);
	}
	
	/**
	 * Returns the cached array if present; otherwise the loader reads it from disk. A load failure
	 * is printed and turned into a null return rather than thrown.
	 */
	public byte[] read(String tag) {
		String filePath = constructAbsPath(tag);
		byte[] header = null;
		
		try {
			header = mCache.get(filePath);
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (CacheLoader.InvalidCacheLoadException e) {
			e.printStackTrace();
		}
		
		return header;
	}	

	
	/**
	 * Joins the directory and tag with '/', so "/tmp/seg" and "v1" give "/tmp/seg/v1".
	 */
	private String constructAbsPath(String tag) {
		return new StringBuilder(mTempPath).append('/').append(tag).toString();
	}
}

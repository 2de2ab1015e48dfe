/*
 * Receives one slice of a file per multipart request and stores it on the Hadoop file system as a
 * numbered part in a directory for that session and file. Once every part from 0 to chunks-1 is
 * present, it joins the parts in order into the session directory and deletes the part directory.
 * Form fields carry the session, the file name, the part count and the part index. fileUpload does
 * all of this work, doPost logs and rethrows its failures, and doGet hands off to doPost.
 */
package cn.net.zalsaza.ydb.upload;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * 文件分片上传，全部分片到齐后合并到会话目录
 */
public class UploadHdfsTrunk  extends  HttpServlet{
    private static  Logger  LOG=Logger.getLogger("zalsaza.UploadHdfsTrunk");

	private static final long serialVersionUID = 1L;

    //本 Servlet 处理的路径
	public static final String[] PATH = new String[]{
		"/uploadhdfstrunk"
	};


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST share one code path, so a GET request must also carry a multipart body.
		doPost(request,response);
    }


    /**
     * A request that omits chunks or chunk is handled as a single-part upload of part 0. Each part
     * is written before the completeness check, so whichever request stores the last missing part
     * triggers the merge.
     */
    public void fileUpload(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException, FileUploadException {
        String basePath=UniqConfig.INSTANCE().FileUploadPath();
        FileSystem fs=FileSystem.get(UniqConfig.INSTANCE().getConfCache());

        // 2、创建用于解析上传数据的工厂类
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // 3、使用上面创建的工厂类来创建一个解析文件上传上传类
        ServletFileUpload upload = new ServletFileUpload(factory);
        // 4、使用 ServletFileUpload 解析器解析上传数据，解析结果返回的是一个List<FileItem>集合，每一个FileItem对应一个Form表单的输入项
        List<FileItem> list = upload.parseRequest(request);
        // These defaults remain in effect for any field the form leaves out.
        String sessionId="";
        String fileName="";
        int chunks=1;
        int chunk=0;
        FileItem ufile=null;
        for (FileItem item : list) {
            // This check is separate from the else-if chain below, and the id field matches a
            // branch that does nothing, so both are read or skipped without affecting the others.
            if(item.getFieldName().equals("ydbsession")) {
                sessionId=item.getString();
            }
            if(item.getFieldName().equals("id")) {
            }else if(item.getFieldName().equals("name")) {
            	// The container decodes the field as ISO-8859-1. Turning those bytes back and
            	// decoding them as UTF-8 recovers non-Latin file names.
            	fileName = new String(item.getString().getBytes("ISO-8859-1"), "UTF-8");
            }
            else if(item.getFieldName().equals("chunks")) {
                chunks=Utils.parseInt(item.getString());
            }else if(item.getFieldName().equals("chunk")) {
                chunk=Utils.parseInt(item.getString());
            }else if(item.getFieldName().equals("file")) {
               ufile=item;
            }
        }
        // Both values become path segments, so rejecting separators and dot names keeps every
        // write inside basePath/chunks.
        if(!isPlainName(sessionId) || !isPlainName(fileName)) {
            throw new ServletException("invalid ydbsession or name");
        }
        // For example, session s1, name a.txt and chunk 2 give
        // basePath/chunks/segment_s1_a.txt/2.part.
        Path p=new Path(basePath+"/chunks/segment_"+sessionId+"_"+fileName+"/"+chunk+".part");
        if(!fs.exists(p)){
            fs.mkdirs(p.getParent());
        }
        LOG.info("add "+ p.toString());
        InputStream in = ufile.getInputStream();
        try {
            // Overwrite is on, so a resent part replaces the earlier copy instead of failing.
            FSDataOutputStream out=fs.create(p,true);
            try {
                IOUtils.copyLarge(in,out);
            } finally {
                out.close();
            }
        } finally {
            if( in !=null ) {
                in.close();
            }
        }

        //判断是否完成，完成进行合并
        synchronized (UploadHdfsTrunk.class) {
        // The class-level lock lets only one request in this JVM check and merge at a time.
        // Because the merge deletes the part directory, a later request finds parts missing and
        // does not merge the file a second time.
        boolean flag=true;
        // All indexes from 0 to chunks-1 must exist. With chunks=3, parts 0, 1 and 2 are required.
        for(int i=0;i<chunks;i++){
            p=new Path(basePath+"/chunks/segment_"+sessionId+"_"+fileName+"/"+i+".part");
            if(!fs.exists(p)){
                flag=false;
            }
        }

        if(flag){
            p=new Path(basePath+"/chunks/session_"+sessionId+"/"+fileName);
            if(!fs.exists(p)){
                fs.mkdirs(p.getParent());
            }
            LOG.info("merger "+ p.toString());
            // A single part only needs to be moved, which avoids copying its data.
            if(chunks==1){
                p=new Path(basePath+"/chunks/segment_"+sessionId+"_"+fileName+"/"+"0.part");
                fs.rename(p,new Path(basePath+"/chunks/session_"+sessionId+"/"+fileName));

            }else {
                FSDataOutputStream outFinal = fs.create(p, true);
                FSDataInputStream inFinal = null;
                try {
                    // Parts are appended in index order, so the merged file keeps the order of the
                    // original slices.
                    for (int i = 0; i < chunks; i++) {
                        inFinal = fs.open(new Path(basePath + "/chunks/segment_" + sessionId + "_" + fileName + "/" + i + ".part"));
                        try {
                            IOUtils.copyLarge(inFinal, outFinal);
                        } finally {
                            inFinal.close();
                        }
                    }
                } finally {
                    outFinal.close();
                }
            }
            fs.delete(new Path(basePath+"/chunks/segment_"+sessionId+"_"+fileName),true);
        }
        }
    }

    /**
     * This accepts any name that has no forward or backward slash, no NUL character, and is not
     * "." or "..".
     */
    private static boolean isPlainName(String name) {
        return !(name.contains("/") || name.contains("\\") || name.indexOf('\0') >= 0
                || name.equals(".") || name.equals(".."));
    }

    /**
     * Every failure is logged here. Upload-parsing errors and unexpected throwables are wrapped in
     * IOException so that only ServletException or IOException reaches the container.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
    	try{
    		fileUpload(  request,   response);
    	}
    	catch(FileUploadException e){
    		LOG.error("fileUpload",e);
            throw  new IOException(e);
    	}
    	catch(ServletException e){
    		LOG.error("fileUpload",e);
            throw  e;
    	}
    	catch(IOException e){
    		LOG.error("fileUpload",e);
            throw  e;
    	}
    	catch(Throwable e){
    		LOG.error("fileUpload",e);
            throw  new IOException(e);
    	}
    	
    	 
    }

}

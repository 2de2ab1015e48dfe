/*
 * Generates synthetic records filled with random values and sends them either to a Kafka topic or
 * to a file on a Hadoop file system. main reads flag/value pairs from the command line and builds
 * a Writer for the chosen target. It then calls printBatch once per requested record and closes
 * the writer at the end. Each printBatch call builds a map from field name to value, mostly short
 * digit strings with fixed prefixes, and passes it to Writer.writer. p98empty leaves most optional
 * fields empty, randomGet and randomCard build phone-style numbers, and tssecs, fixed when the
 * class loads, anchors every timestamp.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.demo.bcp;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.kafka.clients.producer.KafkaProducer;

public class BCPOneLine {
	/**
	 * Flags read: -n is the record count and has no default; -tp kafka selects Kafka, and any
	 * other value or no -tp selects the file branch. Kafka also reads -topic, -server, -speed,
	 * -iscombine and -ydbpartion, and the file branch reads -f. An IOException from file-system
	 * setup propagates out of main.
	 */
	public static void main(String[] args) throws IOException{
		HashMap<String,String> mapArray=new HashMap();
		ArrayDeque<String> argslist=new ArrayDeque<String>(Arrays.asList(args));

		// Arguments are taken two at a time as flag and value, e.g. "-n 5 -tp kafka" gives {-n=5,
		// -tp=kafka}. A trailing flag with no value maps to null, a repeated flag keeps its last
		// value, and only the flag is trimmed, not the value.
		String arg=argslist.poll();
		while(arg!=null){
			mapArray.put(arg.trim(), argslist.poll());
			arg=argslist.poll();
		}
		// A missing or non-numeric -n makes parseInt throw NumberFormatException before any writer
		// or producer is created.
		int recordNum=Integer.parseInt(mapArray.get("-n"));
		// String.valueOf turns a missing -tp into the text "null", so absence falls through to the
		// file branch; the comparison is case-sensitive, so "Kafka" also selects the file branch.
		boolean tpString=String.valueOf(mapArray.get("-tp")).equals("kafka")?true:false;
	Writer wp=null;

	if(tpString){		
		String speed=mapArray.get("-speed");
		// -speed defaults to 10240 when absent and must parse as an int at the next line; the
		// first SpeedLimit argument is 256*1024 = 262144.
		if(speed==null)
			speed="10240";
		SpeedLimit kratelimit=new SpeedLimit(256*1024, "bcp", Integer.parseInt(speed));
		String topic=mapArray.get("-topic");
		String server=mapArray.get("-server");
		// Keys and values are serialized as strings; batches are gzip-compressed and held up to 50
		// ms to fill. acks=all waits for all in-sync replicas, and failed sends are retried up to
		// 30 times, 20000 ms apart, with the same 20000 ms pause before reconnecting.
		Properties props=new Properties();
		props.put("bootstrap.servers", server);
		props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.put("compression.type", "gzip");
		props.put("linger.ms", "50");
		props.put("acks", "all");
		props.put("retries", 30);
		props.put("reconnect.backoff.ms", 20000);
		props.put("retry.backoff.ms", 20000);
		// Echoes the target; either line prints null when its flag was not given.
		System.out.println(topic);
		System.out.println(server);
		// The producer is built before the writer and passed into it; main keeps no other use of
		// it.
		KafkaProducer<String, String> producer=new KafkaProducer<String, String>(props);
	// -iscombine becomes true only for the exact string "true"; -ydbpartion is passed as given and
	// is null when absent.
	wp=new WriterKafka(producer, 
			topic,
			kratelimit,
			String.valueOf(mapArray.get("-iscombine")).equals("true")?true:false, mapArray.get("-ydbpartion"));
	}else{
		FSDataOutputStream out=null;
		
		// Without -f, out stays null and that null is what WriterHdfs receives.
		if(mapArray.get("-f")!=null)
		{
			FileSystem fileSystem;
			// A fresh Configuration picks the default file system from the Hadoop configuration
			// found on the classpath, so -f resolves against that file system, local or HDFS.
			fileSystem = FileSystem.get(new Configuration());

			Path filepath=new Path(mapArray.get("-f"));
			// Parent directories are made first so create has a folder to write into; create(Path)
			// replaces an existing file at that path.
			fileSystem.mkdirs(filepath.getParent());
			out=fileSystem.create(filepath);
		}
		wp=new WriterHdfs(out);
	}  
			

		// Each printBatch call writes exactly one record, so -n equals the number of records sent;
		// with -n of 0 or less nothing is written, but the writer is still closed.
		for(int i=0;i<recordNum;i++)			
			printBatch(wp);

		wp.close();
		
		
	}
	 
	 
	/**
	 * Three-digit number prefixes; randomGet picks one with equal chance for CALLING_NUM and
	 * CALLED_NUM.
	 */
	static String[] phone_prefix= {"134","170","138","188","132","186","137","159"};
	/**
	 * (int)(Math.random()*9999) yields 0..9998; values below 1000 are raised by 1000, so the
	 * result is always four digits in 1000..9998, e.g. 37 becomes 1037. Because of that shift,
	 * 1000..1999 come up about twice as often as other values.
	 */
	public static int randomCard()
	{
		int nint=(int)(Math.random()*9999);
		if(nint<1000)
			nint+=1000;
		return nint;
	}
/**
 * rand is 3600*24*365*2 = 63072000 seconds, two 365-day years. tssecs is the epoch second at class
 * load and stays fixed for the whole run, so every TIME and CAPTURE_TIME falls within the two
 * years before start.
 */
static long rand=3600*24*365*2,tssecs=System.currentTimeMillis() / 1000L ;
	/**
	 * Builds one record in two layers: maxb holds the shared fields, then a copy gets the per-user
	 * fields and timestamps and goes to wp.writer. Both inner loops run once, so each call writes
	 * one record.
	 */
	public static void printBatch(Writer wp)
	{
		// "7" plus an unpadded int in 0..99999998, so the string is 2 to 9 characters long. ip1
		// and ip2 are kept because SRC_IPID and DST_IPID later extend them.
		String ip1="7"+String.format("%d",(int)(99999999*Math.random()));
		String ip2="7"+String.format("%d",(int)(99999999*Math.random()));
//外面重复用次数
		Map<String,String> maxb=new HashMap<String,String>();
		// Most values are a fixed prefix plus a random int formatted with %0Nd, where N is only a
		// minimum width. For example, "9990" with %02d of 5 gives "999005", but of 512 it gives
		// "9990512", so lengths vary.
		maxb.put("USERID", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
		// (int)(Math.random()*3) is 0..2, giving W300, W301 or W302.
		maxb.put("USERTYPE", "W30"+(int)(Math.random()*3) );
		maxb.put("LOCATION", "W9999000000"+String.format("%04d",(int)(Math.random()*9999)));
		// %01d of (int)(Math.random()*9) is one digit in 0..8; 9 never appears.
		maxb.put("APPLICATION", "W90000000"+String.format("%01d",(int)(Math.random()*9)));
		maxb.put("APPID", p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("NBDOMAIN",  p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("BEHAVIOR", "W60000"+String.format("%01d",(int)(Math.random()*6)));
		maxb.put("AUTHTYPE", "W900000000"+String.format("%01d",(int)(Math.random()*9)));
		maxb.put("PERIOD", "W400"+String.format("%01d",(int)(Math.random()*4)));
		maxb.put("NBDATASOURCE", "W1600"+String.format("%02d",(int)(Math.random()*16)));
		maxb.put("NBKEYWORD", "W300000"+String.format("%01d",(int)(Math.random()*3)));
		maxb.put("NBKEYWORDID", p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("TERMINALID1", "W48000"+String.format("%02d",(int)(Math.random()*48)));
		maxb.put("TERMINALID2", "W320000"+String.format("%02d",(int)(Math.random()*32)));
		maxb.put("TERMINALID3", "#W640000"+String.format("%02d",(int)(Math.random()*64)));
		// TERMINALNAME, VLANID and FOUR_STATION_ID are always the empty string, not randomized.
		maxb.put("TERMINALNAME", "");
		maxb.put("NBSTORE", "W90000"+String.format("%d",(int)(Math.random()*9)));
		maxb.put("TRASHRULEID", p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("OBJECTID",  p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("SRC_IP",ip1);
		maxb.put("DST_IP", ip2);
		maxb.put("STRSRC_IP", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
		maxb.put("STRDST_IP",  p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
		maxb.put("BSATTRIBUTION", "W16000"+String.format("%02d",(int)(Math.random()*16)));
		maxb.put("PHONEATTRIBUTION", "W16000"+String.format("%02d",(int)(Math.random()*16)));
		maxb.put("UP_TEID",  p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("DOWN_TEID", p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("SRC_PORT", "320"+String.format("%02d",(int)(Math.random()*32)));
		maxb.put("DST_PORT", "320"+String.format("%02d",(int)(Math.random()*32)));
		maxb.put("MAC", "MAC_99999900"+String.format("%02d",(int)(999999*Math.random())));
		maxb.put("DATA_SOURCE", "320"+String.format("%02d",(int)(Math.random()*32)));
		maxb.put("COMPANY_NAME", "com_pany_99990"+String.format("%02d",(int)(9999*Math.random())));
		maxb.put("COUNTRY_TYPE", "C90"+String.format("%02d",(int)(Math.random()*9)));
		
		maxb.put("CERTIFICATE_CODE", p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("CERTIFICATE_TYPE",  p98empty("60"+String.format("%02d",(int)(Math.random()*6))));
		maxb.put("SESSIONID", "MAC_9999900"+String.format("%02d",(int)(99999*Math.random())));
		maxb.put("AUTH_TYPE", "9900"+String.format("%02d",(int)(99*Math.random())));
		maxb.put("AUTH_ACCOUNT", "99999900"+String.format("%02d",(int)(999999*Math.random())));
		
		maxb.put("IMSI", "9999900"+String.format("%02d",(int)(99999*Math.random())));
		maxb.put("EQUIPMENT_ID", "9999900"+String.format("%02d",(int)(99999*Math.random())));
		maxb.put("HARDWARE_SIGNATURE", "9999900"+String.format("%02d",(int)(99999*Math.random())));
		maxb.put("SERVICECODE",  p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("BASE_STATION_ID",  "99900"+String.format("%02d",(int)(999*Math.random())));
		
		maxb.put("CONTEXT",  p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("LONGITUDE", "9999900"+String.format("%02d",(int)(99999*Math.random())));
		maxb.put("LATITUDE", "9999900"+String.format("%02d",(int)(99999*Math.random())));
		maxb.put("USER_AGENT", "C90"+String.format("%02d",(int)(9*Math.random())));
		
		maxb.put("PASSWORD", "C9999990"+String.format("%02d",(int)(999999*Math.random()))); 
		// A three-digit prefix plus two four-digit randomCard values makes an 11-digit string,
		// e.g. "138"+"1037"+"5520" = "13810375520".
		maxb.put("CALLING_NUM", randomGet(phone_prefix)+""+randomCard()+""+randomCard());
		maxb.put("CALLED_NUM",  randomGet(phone_prefix)+""+randomCard()+""+randomCard());
		maxb.put("ACTION",  "90"+String.format("%02d",(int)(9*Math.random())));
		 
		maxb.put("HOMEAGENT",  "90"+String.format("%02d",(int)(9*Math.random())));
		maxb.put("AGENTGATEWAY", "90"+String.format("%02d",(int)(9*Math.random())));
		maxb.put("SUBNET", "90"+String.format("%02d",(int)(9*Math.random())));
		maxb.put("TERMINALTYPE",  "90"+String.format("%02d",(int)(9*Math.random())));
		maxb.put("BEARPROTOCOL",  "90"+String.format("%02d",(int)(9*Math.random())));
				
		maxb.put("ITEMFLAG",  "90"+String.format("%02d",(int)(9*Math.random())));
		maxb.put("RECORDFLAG",  "90"+String.format("%02d",(int)(9*Math.random())));
		maxb.put("SUPERCLASS",  "90"+String.format("%02d",(int)(9*Math.random()))); 
		maxb.put("SUBCLASS",  "990"+String.format("%02d",(int)(99*Math.random()))); 
		maxb.put("REMARKSTR",  "990"+String.format("%02d",(int)(99*Math.random())));	
		
		maxb.put("C1", p98empty("9990"+String.format("%02d",(int)(Math.random()*999)))); 
		maxb.put("C2",p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("I1",p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("I2",p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("ROOMID",p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));		
				
				
		maxb.put("MAINFILE1",p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("MAINFILE2",p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("MAINFILE3",p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		maxb.put("REALNAME",p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));

		maxb.put("TOOLTYPE","90"+String.format("%02d",(int)(9*Math.random())));		
		maxb.put("TOOLNAME","90"+String.format("%02d",(int)(9*Math.random())));
		// Unlike most fields nearby, SRC_AUTH_ACCOUNT and ACTIVEAREAID skip p98empty, so they are
		// never empty.
		maxb.put("SRC_AUTH_ACCOUNT","7"+String.format("%d",(int)(99999999*Math.random())));
		maxb.put("SRC_CERTIFICATE_CODE","990"+String.format("%02d",(int)(99*Math.random())));
		
		maxb.put("DATALEVEL","990"+String.format("%02d",(int)(99*Math.random())));
		maxb.put("ACTIVEAREAID","7"+String.format("%d",(int)(99999999*Math.random())));
		maxb.put("UPNAT_PORT","320"+String.format("%02d",(int)(32*Math.random())));
		maxb.put("DOWNNAT_PORT","320"+String.format("%02d",(int)(32*Math.random())));
		maxb.put("VLANID","");

		maxb.put("FOUR_STATION_ID","");
		maxb.put("IP_TYPE", "60"+String.format("%02d",(int)(6*Math.random())));
		maxb.put("STRHOMEAGENT", "60"+String.format("%02d",(int)(6*Math.random())));
		maxb.put("STRAGENTGATEWAY", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		
		maxb.put("STRHOMEAGENT", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("BITACTION", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("SECURITY_SOFTWARE_ORGCODE", p98empty("990"+String.format("%02d",(int)(99*Math.random()))));
		maxb.put("PRXOY_TOOLE_TYPE", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("PROXY_ADDRESS", p98empty("99999990"+String.format("%02d",(int)(9999999*Math.random()))));
		
		maxb.put("PROXY_PROVIDER", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("ICP_PROVIDER", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("RECORD_ID", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("SRC_FIELDINFO", p98empty("99999990"+String.format("%02d",(int)(9999999*Math.random()))));
		maxb.put("INTERRUPT_FILE", p98empty("99999990"+String.format("%02d",(int)(9999999*Math.random()))));
		
		maxb.put("APPLICATION_LAYER_PROTOCOL", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("DATA_APPTYPE", "60"+String.format("%02d",(int)(6*Math.random()))); 
		maxb.put("SRC_PORT_V6", p98empty("990"+String.format("%02d",(int)(99*Math.random()))));
		maxb.put("DST_PORT_V6",  p98empty("990"+String.format("%02d",(int)(99*Math.random()))));
		maxb.put("HARDWARESTRING_TYPE", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		
		maxb.put("ABOVE_SEALEVEL", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("LANGUAGES", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("CHINESE_LANGUAGES", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("CLINET_IP", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));; 
		maxb.put("AREA_CODE", p98empty("9990"+String.format("%02d",(int)(Math.random()*999))));
		
		maxb.put("TERMINAL_OS_VERSION", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("BROWSE_TYPE", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("BROWSE_VERSION", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("SOFTWARE_NAME", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("SOFTWARE_VERSION", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		
		maxb.put("AP_MAC", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
		maxb.put("THREE_STATION_ID", p98empty("990"+String.format("%02d",(int)(99*Math.random()))));
		maxb.put("TERMINAL_FIELDSTRENGTH", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("X_COORDINATE", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("Y_COORDINATE", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		
		maxb.put("C3", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("C4", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("C5", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("C6", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("APN", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		
		maxb.put("ENODEB_IP", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("GUTI", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("TALIST", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("STATION_TYPE", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("NAS_IP", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		
		maxb.put("NAS_IP", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		 
		maxb.put("C7", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("C8", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("C9", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("C10", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("C11", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("C12", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("C13", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("C14", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));
		maxb.put("C15", p98empty("60"+String.format("%02d",(int)(6*Math.random()))));

		for(int ipcount=0;ipcount<1;ipcount++)
		{

			
			// Each ID begins with its address, e.g. ip1 "7123" gives "7123" + "7" + random digits,
			// so SRC_IPID always has SRC_IP as a prefix and DST_IPID has DST_IP.
			String ip11=ip1+"7"+String.format("%d",(int)(99999999*Math.random()));
			String ip22=ip2+"7"+String.format("%d",(int)(99999999*Math.random()));
			maxb.put("SRC_IPID", ip11);
			maxb.put("DST_IPID", ip22);
			
			// ksrc_ip and kdst_ip bypass p98empty and go to DYNAMICIP and STRDYNAMICIP, so those
			// two are always filled, while the IPv6 and MIX_ values around them are usually empty.
			String ksrc_ip = "7"+String.format("%d",(int)(99999999*Math.random()));
			String kdst_ip =  "7"+String.format("%d",(int)(99999999*Math.random()));
			
			String ksrc_ipv6 = "7"+String.format("%d",(int)(99999999*Math.random()));
			String kdst_ipv6 =  "7"+String.format("%d",(int)(99999999*Math.random()));
			maxb.put("SRC_IPV6", p98empty(ksrc_ipv6));
			maxb.put("DST_IPV6", p98empty(kdst_ipv6));
			String kstr_src_ipv6 = "7"+String.format("%d",(int)(99999999*Math.random()));
			String kstr_dst_ipv6 =  "7"+String.format("%d",(int)(99999999*Math.random()));
			maxb.put("STRSRC_IPV6", p98empty(kstr_src_ipv6));
			maxb.put("STRDST_IPV6", p98empty(kstr_dst_ipv6));
			String ksrc_ipidv6 = "7"+String.format("%d",(int)(99999999*Math.random()));
			String kdst_ipidv6 =  "7"+String.format("%d",(int)(99999999*Math.random()));
			
			maxb.put("SRC_IPIDV6", p98empty(ksrc_ipidv6));
			maxb.put("DST_IPIDV6", p98empty(kdst_ipidv6));
			
			String kdynamicip   = "7"+String.format("%d",(int)(99999999*Math.random()));
			String kdynamicip6  = "7"+String.format("%d",(int)(99999999*Math.random()));
			
			
			maxb.put("DYNAMIICIPV", p98empty(kdynamicip));
			maxb.put("STRDYNAMICIPV", p98empty(kdynamicip6));
			
			maxb.put("STRDYNAMICIPV6", p98empty( "7"+String.format("%d",(int)(99999999*Math.random()))));
			
			maxb.put("HOMEAGENT_IPV6", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("AGENTGATEWAY_IPV6", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("STRHOMEAGENT_IPV6", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("STRAGENTGATEWAY_IPV6", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			
			maxb.put("DYNAMICIPIDV6", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("DYNAMIICIPV6", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			
			maxb.put("PRIVATE_NATWORK_IP", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("MIX_MOBILE", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("MIX_MOBILE_SOURCE", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("MIX_IMSI", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("MIX_IMSI_SOURCE", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("MIX_IMEI", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("MIX_IMEI_SOURCE", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("MIX_MACINFO", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("MIX_MACINFO_SOURCE", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("MIX_LONGITUDE", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("MIX_LATITUDE", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
			maxb.put("MIX_LOCATION_SOURCE", p98empty("7"+String.format("%d",(int)(99999999*Math.random()))));
		
		maxb.put("DYNAMICIP", ksrc_ip);
		maxb.put("STRDYNAMICIP", kdst_ip);
		// DYNAMICIPID is drawn on its own and does not share digits with DYNAMICIP.
		maxb.put("DYNAMICIPID", "7"+String.format("%d",(int)(99999999*Math.random())));
		
		
		for(int userNum=0;userNum<1;userNum++)
		{

		// A new map copied from maxb takes the per-user keys below without altering maxb. Its
		// value type is Object because TIME and CAPTURE_TIME are stored as Integer while every
		// other value is a String.
		Map<String,Object> mapline=new HashMap<String, Object>(maxb);
		
		// "H9999999900" plus an unpadded int in 0..99999998; TGDID is built the same way but from
		// its own draw.
		String auch="H9999999900"+String.format("%d",(int)(99999999*Math.random()));

		mapline.put("AUTHACCOUNT",auch );
		
		mapline.put("TGDID","H9999999900"+String.format("%d",(int)(99999999*Math.random())));

		// "70" plus an unpadded int in 0..999999998, so ID lengths vary and repeats are possible
		// across records.
		mapline.put("ID","70"+String.format("%d",(int)(999999999*Math.random())));
		mapline.put("CLUE_ID", "30"+String.format("%01d",(int)(Math.random()*3)));
		mapline.put("UPAREAID", "60000"+String.format("%01d",(int)(Math.random()*6)));
		mapline.put("CLUE_SRC_SYS", p98empty("60"+String.format("%02d",(int)(Math.random()*6))));
		mapline.put("CLUE_DST_SYS", p98empty("60"+String.format("%02d",(int)(Math.random()*6))));
		mapline.put("ISP_ID", "60"+String.format("%01d",(int)(Math.random()*6)));
		mapline.put("DEVICE_ID",  p98empty("60"+String.format("%02d",(int)(Math.random()*6))));
		mapline.put("LINEID",  p98empty("60"+String.format("%02d",(int)(Math.random()*6))));
		// Subtracts a random share of the two-year window from tssecs and truncates to int, e.g. a
		// draw of 0.5 removes 31536000 seconds, one 365-day year. TIME and CAPTURE_TIME use
		// separate draws, so either can be the earlier one.
		int cts=(int)(tssecs-rand*Math.random());
		mapline.put("TIME", cts);
		mapline.put("CAPTURE_TIME", (int)(tssecs-rand*Math.random()));

				// One writer call per record; the writer is the one chosen in main, Kafka or file.
				wp.writer(mapline);
		}
		}//end of ipcount

	}
	 /**
	  * Field names in a fixed order. Every name here is a key of the map printBatch passes to the
	  * writer, and that map also carries keys not listed here, such as DYNAMIICIPV and
	  * STRDYNAMICIPV.
	  */
	 static String[] colname={
			"USERID",
			"USERTYPE",
			"LOCATION",
			"APPLICATION",
			"APPID",
			"NBDOMAIN",
			"BEHAVIOR",
			"AUTHTYPE",
			"AUTHACCOUNT",
			"PERIOD",
			"NBDATASOURCE",
			"TIME",
			"NBKEYWORD",
			"NBKEYWORDID",
			"TERMINALID1",
			"TERMINALID2",
			"TERMINALID3",
			"TERMINALNAME",
			"TGDID",
			"NBSTORE",
			"TRASHRULEID",
			"OBJECTID",
			"ID",
			"CLUE_ID",
			"UPAREAID",
			"CLUE_SRC_SYS",
			"CLUE_DST_SYS",
			"ISP_ID",
			"DEVICE_ID",
			"LINEID",
			"SRC_IP",
			"DST_IP",
			"SRC_IPID",
			"DST_IPID",
			"STRSRC_IP",
			"STRDST_IP",
			"BSATTRIBUTION",
			"PHONEATTRIBUTION",
			"UP_TEID",
			"DOWN_TEID",
			"SRC_PORT",
			"DST_PORT",
			"MAC",
			"CAPTURE_TIME",
			"DATA_SOURCE",
			"COMPANY_NAME",
			"COUNTRY_TYPE",
			"CERTIFICATE_CODE",
			"CERTIFICATE_TYPE",
			"SESSIONID",
			"AUTH_TYPE",
			"AUTH_ACCOUNT",
			"IMSI",
			"EQUIPMENT_ID",
			"HARDWARE_SIGNATURE",
			"SERVICECODE",
			"BASE_STATION_ID",
			"CONTEXT",
			"LONGITUDE",
			"LATITUDE",
			"USER_AGENT",
			"PASSWORD",
			"CALLING_NUM",
			"CALLED_NUM",
			"DYNAMICIP",
			"STRDYNAMICIP",
			"DYNAMICIPID",
			"ACTION",
			"HOMEAGENT",
			"AGENTGATEWAY",
			"SUBNET",
			"TERMINALTYPE",
			"BEARPROTOCOL",
			"ITEMFLAG",
			"RECORDFLAG",
			"SUPERCLASS",
			"SUBCLASS",
			"REMARKSTR",
			"C1",
			"C2",
			"I1",
			"I2",
			"ROOMID",
			"MAINFILE1",
			"MAINFILE2",
			"MAINFILE3",
			"REALNAME",
			"TOOLTYPE",
			"TOOLNAME",
			"SRC_AUTH_ACCOUNT",
			"SRC_CERTIFICATE_CODE",
			"DATALEVEL",
			"ACTIVEAREAID",
			"UPNAT_PORT",
			"DOWNNAT_PORT",
			"VLANID",
			"FOUR_STATION_ID",
			"IP_TYPE",
			"SRC_IPV6",
			"DST_IPV6",
			"STRSRC_IPV6",
			"STRDST_IPV6",
			"SRC_IPIDV6",
			"DST_IPIDV6",
			"DYNAMIICIPV6",
			"STRDYNAMICIPV6",
			"DYNAMICIPIDV6",
			"STRHOMEAGENT",
			"STRAGENTGATEWAY",
			"HOMEAGENT_IPV6",
			"AGENTGATEWAY_IPV6",
			"STRHOMEAGENT_IPV6",
			"STRAGENTGATEWAY_IPV6",
			"BITACTION",
			"SECURITY_SOFTWARE_ORGCODE",
			"PRXOY_TOOLE_TYPE",
			"PROXY_ADDRESS",
			"PROXY_PROVIDER",
			"ICP_PROVIDER",
			"RECORD_ID",
			"SRC_FIELDINFO",
			"INTERRUPT_FILE",
			"APPLICATION_LAYER_PROTOCOL",
			"DATA_APPTYPE",
			"SRC_PORT_V6",
			"DST_PORT_V6",
			"HARDWARESTRING_TYPE",
			"ABOVE_SEALEVEL",
			"LANGUAGES",
			"CHINESE_LANGUAGES",
			"CLINET_IP",
			"AREA_CODE",
			"TERMINAL_OS_VERSION",
			"BROWSE_TYPE",
			"BROWSE_VERSION",
			"SOFTWARE_NAME",
			"SOFTWARE_VERSION",
			"AP_MAC",
			"THREE_STATION_ID",
			"TERMINAL_FIELDSTRENGTH",
			"X_COORDINATE",
			"Y_COORDINATE",
			"C3",
			"C4",
			"C5",
			"APN",
			"ENODEB_IP",
			"GUTI",
			"TALIST",
			"STATION_TYPE",
			"NAS_IP",
			"PRIVATE_NATWORK_IP",
			"MIX_MOBILE",
			"MIX_MOBILE_SOURCE",
			"MIX_IMSI",
			"MIX_IMSI_SOURCE",
			"MIX_IMEI",
			"MIX_IMEI_SOURCE",
			"MIX_MACINFO",
			"MIX_MACINFO_SOURCE",
			"MIX_LONGITUDE",
			"MIX_LATITUDE",
			"MIX_LOCATION_SOURCE",
			"C6",
			"C7",
			"C8",
			"C9",
			"C10",
			"C11",
			"C12",
			"C13",
			"C14",
			"C15"
		};
	
	
	
	 /**
	  * Returns "8" + value when Math.random()*100 exceeds 98, about 2 calls in 100, and ""
	  * otherwise. For example, a draw of 0.985 gives 98.5 > 98 and "8999005" for "999005", while
	  * 0.5 gives "". The argument is built by the caller even when it is thrown away.
	  */
	 public static String p98empty(String value)
	    {
	    	double f=Math.random();
	    	if(f*100 >98 )
	    	{
	    		return "8"+value;
	    	}
	    	return "";
	    }
	   
	    /**
	     * Math.random() is below 1, so the index lies in 0..length-1 with equal chance; an empty
	     * array gives index 0 and throws ArrayIndexOutOfBoundsException.
	     */
	    public static String randomGet( String[] strs){
	    	return strs[(int)(Math.random()*strs.length)];
	    }
}

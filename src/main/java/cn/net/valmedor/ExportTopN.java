package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.zip.CRC32;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;

public class ExportTopN {
    static Logger log = Logger.getLogger("zalsaza.ExportTopN");
    @SneakyThrows
    public static HashMap<String, Object> exportTopN(ExportWriter writer, YdbLeafReader reader, SolrParams params, IndexSchema schema, DocSet baseDocs, String host, String detailStr, long[] startStamp) {
        long startTime = System.currentTimeMillis();
        QueryModeSwitch.recordDocSetSize(baseDocs.size());
        int maxTopMapSize = params.getInt("ydb.request.groupby.topmaps.batch", params.getInt("ydb.request.groupby.topmaps.maxgroups", UniqConfig.INSTANCE().ShardMaxGroups()) * 5) * 2;
        String[] facetFields = params.getParams("facet.field");
        String reqId = RequestIds.get();
        String fileName;
        CRC32 crc = new CRC32();
        crc.update(String.valueOf(reqId + "@" + reader.index + "@" + reader.parent.h() + "@" + reader.root).getBytes());
        long crcValue = crc.getValue();
        String nullStr = params.get("ydb.request.nullstr", DocValues2.MISSING_VALUE_STR);
        String path = params.get("export.path");
        if (path == null) {
            throw new IOException("can`t found ydb.export.path");
        }
        String joinChar = params.get("export.joinchar", "\u0001");
        // check limit

        long maxLines = params.getLong("export.max.return.docset.size", UniqConfig.INSTANCE().YDB_Export_MAX_ROW());
        if(log.isDebugEnabled()) log.info("maxlines,"+maxLines+","+UniqConfig.INSTANCE().YDB_Export_MAX_ROW());
        TopNRecordCount totalCount = new TopNRecordCount();
        totalCount.addCount(baseDocs.size());
        if (baseDocs.size() > 0) {
            TopNTermNumCmp numComparator;
            String[] sortNumFields;
            boolean hasSortFields;
            //check have sort param?
            CrossSortConfig crossSortConf = new CrossSortConfig(params,schema);
            numComparator = crossSortConf.numComparator;
            hasSortFields = crossSortConf.hasSortFields;
            sortNumFields = crossSortConf.sortFields;

            MultiFieldReader ctxSortFields = new MultiFieldReader(sortNumFields, reader.parent, schema, reader, reader.contex.reader(), params);
            int globalExportLimit = params.getInt("ydb.apapter.limit", 1000000000);
            if (writer.rowCount().get() < maxLines) {
                String suffix = DateFormatUtils.DateFormat.get_yyyyMMddHHmmss().format(new Date(System.currentTimeMillis()));
                if (!path.equals("socket")) {
                    fileName = new StringBuilder().append(Utils.getDebugIp().replace('.', '-')).append("_").append(suffix).append("_").append(reader.index).append("_").append(crcValue).append("_").

                            append(StormUtils.uuidLong()).toString();
                    writer.setOutputPath(new Path(path, fileName));
                }
                FieldValueReader resultReader = new FieldValueReader(facetFields, reader.contex.reader(), reader, schema, params);
                if (hasSortFields) {
                    int offset = params.getInt("facet.cross.offset", 0);
                    int limit = params.getInt("facet.cross.limit", 100);
                    int topLimit = Math.min(offset + limit, globalExportLimit);
                    PriorityQueue topValues = new PriorityQueue(Math.max(topLimit, 1), Collections.reverseOrder(numComparator));
                    int pos = -1;
                    int sortColLen = sortNumFields.length;
                    Number[] sortNumValues = new Number[sortColLen];
                    TopNTermNum minv = new TopNTermNum(pos,sortNumValues);
                    ValueAccessor[] sortReaders = ctxSortFields.accessors;
                    int cnt = 0, skipcnt = 0, addcnt = 0;
                    long t = System.currentTimeMillis();
                    for (DocIterator it = baseDocs.iterator(); it.hasNext(); ) {
                        pos = it.nextDoc();
                        //collect sortnumer values
                        for (int i = 0; i < sortColLen; ++i) {
                            sortNumValues[i] = sortReaders[i].getValue(pos);
                        }
                        if (++cnt > maxTopMapSize) {	
                            if(writer.rowCount().incrementAndGet() > maxLines) {
                                break;
                            }
                            //send sub batch value;
                            writer.writeRow(resultReader.getObjects(pos), joinChar, nullStr);
                            writer.flush();
                            cnt = 0;
                            ++addcnt;
                        } else if (topValues.size() < topLimit) {
                            Number[] tmpval = new Number[sortColLen];
                            for (int i = 0; i < sortColLen; ++i) {
                                tmpval[i] = sortNumValues[i];
                            }
                            ++addcnt;
                            topValues.add(new TopNTermNum(pos, tmpval));
                        } else if (numComparator.compareNums((TopNTermNum) topValues.peek(), minv) > 0) {
                            Number[] tmpval = new Number[sortColLen];
                            for (int i = 0; i < sortColLen; ++i) {
                                tmpval[i] = sortNumValues[i];
                            }
                            ++addcnt;
                            topValues.add(new TopNTermNum(pos, tmpval));
                            topValues.poll();
                        } else {
                            ++skipcnt;
                            continue;
                        }
                    }
                    long e = System.currentTimeMillis();
                    for (Iterator it = topValues.iterator(); it.hasNext(); ) {
                        TopNTermNum tmp = (TopNTermNum) it.next();
                        if(writer.rowCount().incrementAndGet() > maxLines) break;
                        writer.writeRow(resultReader.getObjects(tmp.docid), joinChar, nullStr);
                    }
                    long f = System.currentTimeMillis();
                    if(log.isDebugEnabled()) log.info("exportTopN top 10000:res:" + topValues.size() + ",limit_offset:"+topLimit+",skipcnt:" + skipcnt + ",addcnt:" + addcnt + ",baseDocs:" + baseDocs.size() + "," + (f - e) + "@" + (e - t));


                }  else {
                    int pos = -1;
                    //export every doc in the docset
                    long t = System.currentTimeMillis();
                    long maxCount = Math.min(maxLines, globalExportLimit);
                    for (DocIterator it = baseDocs.iterator(); it.hasNext(); ) {
                        pos = it.nextDoc();
                        if(writer.rowCount().incrementAndGet() > maxCount) {
                            break;
                        }
                        writer.writeRow(resultReader.getObjects(pos), joinChar, nullStr);
                    }
                    long e = System.currentTimeMillis();
                    if(log.isDebugEnabled()) log.info("exportTopN all:res:,"+"baseDocs:" + baseDocs.size() + "," + (e - t));
                }


            }
        }
        long endTime = System.currentTimeMillis();

        if (startStamp != null && startStamp.length > 0 && endTime - startStamp[0] > 5000) {
            totalCount.addDebugMsg(new StringBuilder()
                    .append("notice:").append(host).append("@").append(totalCount.getCount()).append("@")
                    .append((endTime - startTime)).append("@").append(detailStr)
                    .append("@")
                    .append(new JSONArray(Arrays.asList(startStamp)).toString()).toString()
            );

        } else {
            totalCount.addDebugMsg(new StringBuilder().append(host).append("@").append(totalCount.getCount()).append("@")
                            .append(endTime - startTime).toString()
            );
        }
        HashMap result = new HashMap();
        result.put("count", totalCount.toObjects());
        result.put("list", new Object[]{});
        return result;
    }
}

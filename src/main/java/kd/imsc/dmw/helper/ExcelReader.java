/*
 * Streams sheets out of an .xlsx file with SAX instead of loading a full workbook. getXSSFReader
 * copies the input to a temporary file and opens an OPC package from it. getXMLReader gives the
 * handler the shared strings and styles tables and makes it the parser's content handler.
 * CommonReaderWay then parses each chosen sheet through that parser. Both read methods let the
 * handler stop the loop through its interrupt flag.
 */
package kd.imsc.dmw.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.utils.FileUtils;

import org.apache.poi.openxml4j.opc.OPCPackage;

import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * excel 读取工具
 */
public class ExcelReader {

    private static final Log logger = LogFactory.getLog(ExcelReader.class);

    /**
     * 通过sheetlist判断读取（批量的导入使用）
     *
     * @param in
     * @param sheetNameList
     * @throws Exception
     */
    public void read(InputStream in, List<String> sheetNameList, ReadSheetRowHandler sheetHandler) throws Exception {
        // Visits every sheet but parses only those whose trimmed name is in sheetNameList, logging
        // the elapsed milliseconds for each one. Once the handler reports an interrupt, the method
        // returns and later sheets are not read.
        XSSFReader reader = this.getXSSFReader(in);
        XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
        // The ReadSheetRowHandler is passed where a SheetHandler is expected, so it serves as both
        // the row handler and the SAX content handler.
        ReaderWay readerWay = new CommonReaderWay(sheetHandler, this.getXMLReader(reader, sheetHandler), sheets);
        while (sheets.hasNext()) {
            long startTime = System.currentTimeMillis();
            InputStream sheet = sheets.next();
            String sheetName = sheets.getSheetName();
            if (sheetNameList.contains(sheetName.trim())) {
                // The untrimmed sheet name is passed on, even though matching used the trimmed
                // name.
                readerWay.handle(sheet, sheetName);
                logger.info("ExcelReader.read:" + sheetName + " end:" + (System.currentTimeMillis() - startTime));
                if (readerWay.interrupt(sheet, sheetName)) {
                    return;
                }
            }
            sheet.close();
        }
    }

    /**
     * 不通过sheetname判断读取
     *
     * @param in
     * @param sheetHandler
     * @throws Exception
     */
    public void read(InputStream in, SheetHandler sheetHandler) throws Exception {
        // First pass: collects the non-blank sheet names and gives the set to the handler before
        // any parsing starts. Second pass: parses only the sheets in that set.
        XSSFReader reader = this.getXSSFReader(in);
        XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
        Set<String> sheetNames = new HashSet<>(16);
        while (sheets.hasNext()) {
            sheets.next();
            if(StringUtils.isNotBlank(sheets.getSheetName())){
                sheetNames.add(sheets.getSheetName());
            }
        }
        //补充排除状态示例页签
        sheetNames.remove("dropdown_items_sheet");
        // The two helper sheets holding dropdown and basedata item lists are dropped, so they are
        // never parsed as data.
        sheetNames.remove("basedata_items_sheet");
        sheetHandler.setSheetNames(sheetNames);
        // The first loop used up the iterator, so getSheetsData is called again to start over from
        // the first sheet.
        sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
        ReaderWay readerWay = new CommonReaderWay(sheetHandler, this.getXMLReader(reader, sheetHandler), sheets);
        while (sheets.hasNext()) {
            InputStream sheet = sheets.next();
            String sheetName = sheets.getSheetName();
            // Exact match with no trimming, unlike the list-based read.
            if (!sheetNames.contains(sheetName)) {
                continue;
            }
            readerWay.handle(sheet, sheetName);
            if (readerWay.interrupt(sheet, sheetName)) {
                break;
            }
        }
    }

    /**
     * xssf 读取器
     *
     * @param in
     * @return
     * @throws Exception
     */
    private XSSFReader getXSSFReader(InputStream in) throws Exception {
        File tempFile = null;
        try {
            // The suffix has no leading dot, and the UUID prefix keeps concurrent calls from
            // sharing a file.
            tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
            FileUtils.copyInputStreamToFile(in, tempFile);
            OPCPackage pkg;
            try (InputStream fileIn = new FileInputStream(tempFile)) {
                // The package is opened from a stream that is closed right away, before the
                // finally block deletes the temporary file.
                pkg = OPCPackage.open(fileIn);
            }
            XSSFReader reader = new XSSFReader(pkg);
            // With read-only shared strings turned off, getSharedStringsTable returns a
            // SharedStringsTable, which the cast in getXMLReader requires. A read-only table would
            // fail that cast.
            reader.setUseReadOnlySharedStringsTable(false);
            return reader;
        } finally {
            if (tempFile != null && tempFile.exists()) {
                //释放资源
                boolean delete = tempFile.delete();
                logger.info("释放资源，删除文件{}", delete);
            }
        }

    }


    /**
     * xml读取对象
     *
     * @param sheetHandler
     * @return
     * @throws Exception
     */
    private XMLReader getXMLReader(XSSFReader reader, SheetHandler sheetHandler) throws Exception {
        // The handler needs these tables before parsing, because sheet XML refers to shared
        // strings and styles by index.
        sheetHandler.setSharedStringsTable((SharedStringsTable) reader.getSharedStringsTable());
        sheetHandler.setStylesTable(reader.getStylesTable());
        // Names the JDK-internal Xerces SAX parser class explicitly. It turns on secure processing
        // and turns off external general and parameter entities, so no external entities are
        // resolved while parsing sheet XML.
        XMLReader parser = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        parser.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setContentHandler(sheetHandler);
        return parser;
    }

    /**
     * Holds the same SheetIterator that the caller's loop advances, so getSheetComments returns
     * the comments of the sheet last returned by next().
     */
    static class CommonReaderWay implements ReaderWay {

        protected SheetHandler sheetHandler;

        protected XMLReader parser;

        protected XSSFReader.SheetIterator sheets;

        public CommonReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            this.sheetHandler = sheetHandler;
            this.parser = parser;
            this.sheets = sheets;
        }

        @Override
        public void handle(InputStream sheet, String sheetName) throws Exception {
            InputSource sheetSource;
            sheetSource = new InputSource(sheet);

            if (StringUtils.isNotBlank(sheetName)) {
                sheetHandler.setSheetName(sheetName);
                Comments comments = sheets.getSheetComments();
                if (comments != null) {
                    sheetHandler.addSheetComments(sheetName, (CommentsTable) comments);
                }
                parser.parse(sheetSource);
            }
        }

        @Override
        public boolean interrupt(InputStream sheet, String sheetName) {
            if (StringUtils.isNotBlank(sheetName)) {
                return sheetHandler.isInterrupt();
            } else {
                return true;
            }
        }
    }

    interface ReaderWay {
        void handle(InputStream sheet, String sheetName) throws Exception;

        boolean interrupt(InputStream sheet, String sheetName);
    }

}

// Stand-in for the platform's Excel reader of the standard import, written for this project's callers; not the platform itself.
package kd.bos.impt;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

import kd.bos.exception.KDBizException;

/**
 * Reads every sheet of an .xlsx with POI's streaming reader into the handler, row by row; the sheets of drop-down and
 * base data items are left out. A row the file leaves out reaches the handler as an empty row with its number. When the
 * handler throws a business exception with the code NEXT_SHEET, that sheet ends and the next one is read.
 */
public class ExcelReader {

    public void read(InputStream in, SheetHandler handler, boolean newFormat) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(in)) {
            XSSFReader reader = new XSSFReader(pkg);
            reader.setUseReadOnlySharedStringsTable(false);
            handler.setSharedStringsTable((SharedStringsTable) reader.getSharedStringsTable());
            handler.setStylesTable(reader.getStylesTable());
            Set<String> names = new HashSet<>();
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            while (sheets.hasNext()) {
                sheets.next().close();
                names.add(sheets.getSheetName());
            }
            names.remove("dropdown_items_sheet");
            names.remove("basedata_items_sheet");
            handler.setSheetNames(names);
            sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            while (sheets.hasNext() && !handler.isInterrupt()) {
                try (InputStream sheet = sheets.next()) {
                    String name = sheets.getSheetName();
                    if (!names.contains(name)) {
                        continue;
                    }
                    handler.setSheetName(name);
                    if (sheets.getSheetComments() != null) {
                        handler.addSheetComments(name, (CommentsTable) sheets.getSheetComments());
                    }
                    readSheet(sheet, name, handler);
                }
            }
        }
    }

    private static void readSheet(InputStream sheet, String name, SheetHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        XMLReader parser = factory.newSAXParser().getXMLReader();
        XMLFilterImpl gaps = new XMLFilterImpl(parser) {
            private int next;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) throws org.xml.sax.SAXException {
                if ("row".equals(localName)) {
                    int row = Integer.parseInt(atts.getValue("r")) - 1;
                    for (; next < row; next++) {
                        handler.handleRow(new SheetHandler.ParsedRow(name, next));
                    }
                    next = row + 1;
                }
                super.startElement(uri, localName, qName, atts);
            }
        };
        gaps.setContentHandler(handler);
        try {
            gaps.parse(new InputSource(sheet));
        } catch (KDBizException e) {
            if (!"NEXT_SHEET".equals(e.getErrorCode().getCode())) {
                throw e;
            }
        }
    }
}

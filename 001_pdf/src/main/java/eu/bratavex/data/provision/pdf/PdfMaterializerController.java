package eu.bratavex.data.provision.pdf;

import eu.bratavex.functionality.index.client.IndexClient;
import eu.bratavex.functionality.index.client.IndexClientException;
import eu.bratavex.functionality.index.client.IndexClientFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class PdfMaterializerController {

    private static final int MARGIN = 72;
    private static final float LEADING_SPACE = 1.5f;
    private static final int FONT_SIZE = 12;
    private static final Log log = LogFactory.getLog(PdfMaterializerController.class);

    @Resource
    private IndexClientFactory indexClientFactory;

    @Value("${eagle.provision.pdf.index.format}")
    private String indexFormat;

    @Value("${eagle.provision.pdf.index.layout}")
    private String indexLayout;

    @Value("${eagle.provision.pdf.index.interpretation}")
    private String indexInterpretation;

    @Value("${eagle.provision.pdf.index.id.field}")
    private String indexIdField;

    @Value("${eagle.provision.pdf.index.text.xpath}")
    private String textXpath;


    private ClassPathResource trueType = new ClassPathResource(
            "/eu/bratavex/data/provision/pdf/lmroman10-regular.ttf");

    @RequestMapping("/pdfs/{id}")
    public void generatePdfFromId(final HttpServletRequest request, final HttpServletResponse response,
            @PathVariable final String id) throws IOException, COSVisitorException, IndexClientException, DocumentException {
        log.info("Materializing pdf");
        //Get text to be printed
        List<String> texts = new ArrayList<>();
        // Only the one record's text is printed, but writeText accepts several texts and draws
        // them one after another, going on to a new page when one is full.
        texts.add(getTextToPrint(id));

        //Write the pdf
        writeText(texts, response.getOutputStream());
    }

    public void writeText(final List<String> texts, final ServletOutputStream outputStream) throws IOException, COSVisitorException {
        PDDocument document = new PDDocument();
        PDPage page = new PDPage();

        //Add TrueType font to the pdf
        PDTrueTypeFont font = PDTrueTypeFont.loadTTF(document, trueType.getInputStream());
        int positionX = 30;
        // Lines fall 20 units apart, at y = 750, 730, 710 and so on, so the 38th line sits at
        // y = 10 and the next one opens a new page.
        int positionY = 750;

        document.addPage(page);
        //Start a new content stream which will be write at the page
        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        //Go through array list
        for (int i =0; i < texts.size(); i++) {
            //Get each individual string
            String text = texts.get(i);
        //Write text on current position
            String []lines = splitString(text);
            for (int k = 0; k < lines.length; k++) {
                if (positionY < 10) {
                    contentStream.close();
                    page = new PDPage();
                    document.addPage(page);
                    contentStream = new PDPageContentStream(document, page);
                    positionY = 750;
                }
                contentStream.beginText();
                contentStream.setFont(font, FONT_SIZE);
                // Each beginText resets the text matrix, so this move is from the page origin and
                // places every line at the absolute point (positionX, positionY).
                contentStream.moveTextPositionByAmount(positionX, positionY);
                contentStream.drawString(lines[k]);
                contentStream.endText();
                //Move down to the next line
                positionY -= 20;
            }

            //Set line width
            contentStream.setLineWidth(0.25f);
        }
        //Save the document to the output stream
        contentStream.close();
        // The PDF is written straight to the servlet response stream after the content stream is
        // closed. Saving before that close would leave the page content incomplete.
        document.save(outputStream);
        document.close();
    }

    public String[] splitString(final String text){
        //At most one line per word
        int linebreaks = text.split(" ").length - 1;
        //Create an array holding all the lines
        String [] newText = new String[linebreaks+1];
        //Split the string into words
        // An empty text splits into one empty word, so the result is a single line holding just " ".
        String []parts = text.split(" ");
        //Create a StringBuffer to build the string
        StringBuffer [] stringBuffer = new StringBuffer[linebreaks+1];
        int i = 0;
        int totalTextLength = 0;
        int k = 0;
        //Go through each individual string until the words run out
        for (; k < linebreaks+1 && i < parts.length; k++){
            stringBuffer[k] = new StringBuffer();
            //For each individual word
            for (; i < parts.length; i++){
                //Start a variable holding the actual word size
                totalTextLength += parts[i].length();
                //If the line exceeds 40 characters...
                if (totalTextLength > 40 && stringBuffer[k].length() > 0){
                    // Breaking before the increment leaves i on the overflowing word, so that word
                    // opens the next line instead of being lost. A word longer than 40 characters
                    // gets a line of its own.
                    break;
                }
                stringBuffer[k].append(parts[i]);
                stringBuffer[k].append(" ");
            }
            // The count restarts for each line, so the 40-character limit applies per line, not to
            // the whole text.
            totalTextLength = 0;
            newText[k] = stringBuffer[k].toString();
        }
        return Arrays.copyOf(newText, k);
    }

    private String getTextToPrint(final String id) throws IndexClientException, DocumentException {
        //Build the index client
        IndexClient indexClient = indexClientFactory.getClient(indexFormat, indexLayout, indexInterpretation);

        // Up to 10 records are requested rather than 1, so that a duplicate id shows up as a size
        // of 2 or more and is rejected below.
        List<String> results = indexClient.lookup(indexIdField + "=" + quoteCqlTerm(id), null, 0, 10).getRecords();
        //Exactly one record must match the id
        if (results.size() != 1){
            // This exception type is mapped to 404 by notFoundHandler. Both a missing id and an
            // ambiguous id therefore reach the client as 404, with this message as the body.
            throw new IndexClientException("The query was supposed to return EXACTLY ONE record (not 0, nor 2 or more)");
        }

        String record = results.get(0);
        SAXReader reader = new SAXReader();
        // The record must be well-formed XML, or a DocumentException is raised here and answered
        // with 500. The result is the string value of textXpath in the parsed record.
        return reader.read(new StringReader(record)).valueOf(textXpath);
    }

    private static String quoteCqlTerm(final String term) {
        // Backslashes are escaped before quotes so that the backslashes added for quotes are not
        // doubled again. For example, a"b becomes "a\"b".
        return "\"" + term.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Handles IndexClientException thrown from any handler method of this controller. The
     * exception message is sent back as the plain response body.
     */
    @ExceptionHandler(IndexClientException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public @ResponseBody
    String notFoundHandler(final Exception e) {
        e.printStackTrace();
        return e.getMessage();
    }

    @ExceptionHandler({ DocumentException.class, IOException.class, COSVisitorException.class })
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public @ResponseBody
    String internalErrorHandler(final Exception e) {
        e.printStackTrace();
        return e.getMessage();
    }


    public String getIndexFormat() {
        return indexFormat;
    }

    public void setIndexFormat(String indexFormat) {
        this.indexFormat = indexFormat;
    }

    public String getIndexLayout() {
        return indexLayout;
    }

    public void setIndexLayout(String indexLayout) {
        this.indexLayout = indexLayout;
    }

    public String getIndexInterpretation() {
        return indexInterpretation;
    }

    public void setIndexInterpretation(String indexInterpretation) {
        this.indexInterpretation = indexInterpretation;
    }

    public String getIndexIdField() {
        return indexIdField;
    }

    public void setIndexIdField(String indexIdField) {
        this.indexIdField = indexIdField;
    }

    public String getTextXpath() {
        return textXpath;
    }

    public void setTextXpath(String textXpath) {
        this.textXpath = textXpath;
    }
}

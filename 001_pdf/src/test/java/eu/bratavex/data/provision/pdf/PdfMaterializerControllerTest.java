/*
 * Runs the PDF controller's web layer through MockMvc inside the context built from
 * pdf-servlet.xml. Three tests request /pdfs/{id} and check the HTTP status; where a PDF comes
 * back, they load the bytes with PDFBox and compare the extracted text. One test calls writeText
 * on the controller bean directly, with no HTTP request, to check page breaking and word wrapping
 * for a long line. All tests share one application context, and each gets a fresh MockMvc.
 */
package eu.bratavex.data.provision.pdf;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/pdf-servlet.xml")
public class PdfMaterializerControllerTest {

    static {
        // Set in a static block so the property is in place before the Spring runner loads this
        // class's context.
        System.setProperty("index.dir", "src/test/resources/index");
    }

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @Before
    public void setUp() {
        // Each test gets a new MockMvc over the same shared context.
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    public void printsTheRecordTextInLines() throws Exception {
        byte[] pdf = mvc.perform(get("/pdfs/eagle::1")).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf));
        String text = new PDFTextStripper().getText(document);
        // The text is already a String here, so the document can be closed before the assertion.
        document.close();
        // Trimming and the replace make the check ignore trailing spaces before a line break and
        // CRLF endings: "vixit \r\nannis" becomes "vixit\nannis". Only the break position and the
        // words are compared.
        assertEquals("Dis Manibus sacrum Gaius Iulius Felix vixit\nannis quinquaginta fecit coniunx bene merenti",
                text.trim().replaceAll(" *\r?\n", "\n"));
    }

    @Test
    public void printsEveryWordOfALongTextOnAsManyPagesAsItNeeds() throws Exception {
        List<String> words = new ArrayList<>();
        // A single 50-character word, followed by words of 22 or 23 characters ("word0yyy…" to
        // "word44yyy…"), 46 words in all.
        words.add("x".repeat(50));
        for (int i = 0; i < 45; i++) {
            words.add("word" + i + "y".repeat(17));
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The whole text is passed as one list element, so the controller itself has to split it
        // into lines and pages.
        context.getBean(PdfMaterializerController.class).writeText(Arrays.asList(String.join(" ", words)), response.getOutputStream());
        PDDocument document = PDDocument.load(new ByteArrayInputStream(response.getContentAsByteArray()));
        String text = new PDFTextStripper().getText(document);
        int pages = document.getNumberOfPages();
        document.close();
        assertEquals(2, pages);
        // Splitting on whitespace must give back exactly the original words in order. This shows
        // that no word was cut, hyphenated or lost across the line and page breaks.
        assertEquals(words, Arrays.asList(text.trim().split("\\s+")));
    }

    @Test
    public void answersNotFoundForAnUnknownId() throws Exception {
        // The 404 body is the exact message text, not only the status.
        mvc.perform(get("/pdfs/eagle::2")).andExpect(status().isNotFound())
                .andExpect(content().string("The query was supposed to return EXACTLY ONE record (not 0, nor 2 or more)"));
    }

    @Test
    public void answersServerErrorForAMalformedRecord() throws Exception {
        // A record that exists but cannot be rendered must give 500, not 404.
        mvc.perform(get("/pdfs/eagle::broken")).andExpect(status().isInternalServerError());
    }
}

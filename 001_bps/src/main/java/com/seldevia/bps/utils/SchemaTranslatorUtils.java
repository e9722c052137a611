package com.seldevia.bps.utils;

import com.seldevia.bps.MessageTranslator;
import com.seldevia.bps.ResourceContext;
import com.seldevia.bps.mapper.expression.DataExtractor;
import com.seldevia.bps.mapper.expression.ExpressionEvaluator;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class provides utility methods to be use within XML schema translator module.
 *
 */
public class SchemaTranslatorUtils {
    /**
     * This method sets the value for the given node. If the value is List object
     * then will use the XPathUtils.setValues for the set.
     *
     * @param doc
     *            Document
     * @param expr
     *            XPathExpression
     * @param value
     *            Object
     * @throws TransformerException
     *             if fails to transform the value.
     * @throws ParserConfigurationException
     *             if the set operation has not been configured correctly.
     */
    public static void setElementValue(Document doc, XPathExpression expr, Object value)
            throws TransformerException, ParserConfigurationException {
        // A List value is written as an array, one element per node selected by the expression;
        // anything else is written as a single value.
        if (value instanceof List){
            List valueAsList = (List) value;
            XPathUtils.setValues(doc, expr.getXPathNodeDetails(), valueAsList
                    .toArray());
        } else {
            XPathUtils.setValue(doc, expr.getXPathNodeDetails(), value);
        }
    }

    /**
     * Create an instance of message translator.
     *
     * @param session
     *            IDfSession
     * @param moduleName
     *            String
     * @return MessageTranslator
     * @throws DfException
     *             if fails to instantiate the message translator.
     */
    public static MessageTranslator getMessageTranslator(IDfSession session,
            String moduleName) throws DfException {
        // The module must implement MessageTranslator; otherwise this cast throws
        // ClassCastException.
        return (MessageTranslator) DocbaseUtils.newModule(session, moduleName);
    }

    /**
     * Convert the XML document to file. Checks for the message translator if available, will translate using
     * the same.
     *
     * @param context
     *            ResourceContext
     * @param xmlDoc
     *            Document
     * @param messageTranslator
     *            MessageTranslator
     * @return File
     * @throws DfException
     *             if fails to convert the document to file.
     * @throws IOException
     *             if fails to convert the document into file
     */
    public static File convertDocumentToFile(ResourceContext context,
            Document xmlDoc, MessageTranslator messageTranslator)
            throws DfException, IOException {
        // With a translator, the file holds the translator's output format rather than the XML
        // itself.
        if (messageTranslator != null) {
            InputStream is = messageTranslator
                    .convertFromXML(xmlDoc);
            return convertToFile(context, is);
        }
        return convertToFile(context, xmlDoc);
    }

    /*
     * Converts XML document to file
     */
    private static File convertToFile(ResourceContext context, Document doc)
            throws DfException, IOException {
        // The file is a temporary file created for this context; the caller decides when to delete
        // it.
        File file = ClassConversionUtils.createTempFile(context);
        OutputStream out = new FileOutputStream(file);
        try {
            XMLUtils.saveDocument(out, doc);
        } finally {
            out.close();
        }

        return file;
    }

    /*
     * Converts InputStream to a file
     */
    private static File convertToFile(ResourceContext context, InputStream stream)
            throws DfException, IOException {
            return ClassConversionUtils.convertToFile(context, stream);
    }

    /**
     * Get the value for the node from the document. If the expression supports condition
     * will look into it and will provide the value.
     *
     * @param node
     *            Node
     * @param expr
     *            XPathExpression
     * @return Object
     * @throws Exception
     *             if any exception occurs while getting the value.
     */
    public static Object getElementValue(Node node, XPathExpression expr) throws Exception {
        // A condition is checked first, so a conditional expression yields one matched value even
        // if it is also multi-valued.
        if (expr.isConditon())
            return getElementValueBasedOnCondition(node, expr);
        // Multi-valued results come back as a List, the same shape setElementValue accepts.
        if (expr.isMultiValued())
            return Arrays.asList(XPathUtils.getValuesAsObj(node, expr));
        else
            return XPathUtils.getValueAsObj(node, expr);
    }

    /**
     * This method converts a file to XML Document. Checks for the message translator if available, will translate
     * using it.
     *
     * @param file
     *            File
     * @param messageTranslator
     *            MessageTranslator
     * @return Document
     * @throws DfException
     *             if fails to convert the file into document.
     * @throws IOException if fails to convert the file into document.
     * @throws ParserConfigurationException if fails to convert the file into document.
     * @throws SAXException if fails to convert the file into document.
     */
    public static Document convertFileToDocument(File file,
            MessageTranslator messageTranslator) throws DfException, IOException,
            ParserConfigurationException, SAXException {
        // The translator turns the file's native format into XML; without one the file must
        // already be XML.
        if (messageTranslator != null) {
            return messageTranslator.convertToXML(new FileInputStream(file));
        }

        return convertFileToDocument(file);
    }

    /*
     * Parses the file into an XML document
     */
    private static Document convertFileToDocument(File file) throws DfException,
            IOException, ParserConfigurationException, SAXException {
        InputStream in = new FileInputStream(file);
        Document doc;
        try {
            doc = XMLUtils.parse(in);
        } finally {
            in.close();
        }

        return doc;
    }

    /*
     * If the node has expression Node[Attr=value]/Value then, basically validates
     * the XML document from the ROOT and finds the first valid entry and provides
     * the value for Value node. The validation approach is based on using the
     * expression ExpressionEvaluator.
     */
    private static Object getElementValueBasedOnCondition(Node doc, XPathExpression expr)
            throws Exception {
        // get the (element)node to be picked up under the condition
        String conditionBaseNode = expr.getConditionBaseNode();
        // get the accumulated nodes of the same element from complete documents
        NodeList nodes = XPathUtils.getSelectedNodeList(doc, new XPathExpression(
                conditionBaseNode + "[ALL]"));
        // Copied into a List only to obtain the Node[] array the evaluator takes.
        List nodesAsList = new ArrayList();
        for (int i = 0; i < nodes.getLength(); i++) {
            nodesAsList.add(nodes.item(i));
        }
        // customized the data extractor for XML document
        DataExtractor extractor = new XMLSchemaDataExtractor(nodes, conditionBaseNode);
        // evaluate the condition against the nodes using the data extractor
        Node matchedNode = (Node) ExpressionEvaluator.evaluate(nodesAsList
                .toArray(new Node[0]), expr.getConditiontExpressionNode(),
                extractor);
        // either evaluation does not find the result or will fetch the first
        // matching node
        if (matchedNode == null)
            return null;
        // return the content from the matched node.
        return extractor.getValue(matchedNode, expr.getConditionAttrNode());
    }
}

/*
 * Shows an alert screen built from an XML string passed in the EXTRA_XML intent extra. onCreate
 * reads the extra, and parseXml turns a root or alert element with title, message, cancelTitle and
 * buttons children into a vertical layout of a text view and buttons. A URL_REDIRECT button opens
 * its url, an OPEN_ACCOUNTS button opens the account dialog, and the cancel button finishes the
 * activity. The static instanceCount, raised in onCreate and lowered in onDestroy, lets other code
 * ask whether any instance exists. onResume finishes the activity when it comes back to the
 * foreground after its first resume.
 */
package cz.dorvezo.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.jni.JNI;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

@SuppressWarnings("deprecation")
public class CustomAlertActivity extends SoftphoneActivity
{
	/**
	 * Counts instances created but not yet destroyed; a value above zero means at least one alert
	 * is alive.
	 */
	static private int instanceCount = 0;
	static public boolean instanceExists() { return instanceCount > 0; };
	public static final String EXTRA_XML = "EXTRA_XML";
	/**
	 * Set by onCreate and cleared by the first onResume, so onResume can tell the initial showing
	 * apart from a later return.
	 */
	private boolean wasOnCreate;
	
	/**
	 * Any parse or cast failure, such as an element whose first child is not text, is caught at
	 * the end and only logged, and then no content view is set.
	 */
	private void parseXml(String xml)
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DTDs so no external entities get resolved
			try
			{
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
				// feature not supported by this parser
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
 
			// Only the document's first child is examined, so a comment or processing instruction
			// before the root element makes the name check below fail.
			NodeList firstChildList = doc.getChildNodes();
			if (firstChildList.getLength() < 1)
			{
				JNI.log2("CustomAlertActivity - no root node");
				return;
			}
			Node root = firstChildList.item(0);
			if (!root.getNodeName().equals("root") && !root.getNodeName().equals("alert"))
			{
				JNI.log2("CustomAlertActivity - root node's name is not root nor alert");
				return;
			}
			NodeList children = root.getChildNodes();
			String title = null;
			String message = null;
			String canceltitle = null;
			Node buttons = null;
			int n = children.getLength();
			// When an element appears more than once, the last occurrence wins; whitespace text
			// nodes and unknown elements match no name and are skipped.
			for (int i = 0; i < n; i++)
			{
				Node node = children.item(i);
				if (node.getNodeName().equals("title"))
				{
					title = ((Text)node.getFirstChild()).getData();
				}
				else if (node.getNodeName().equals("message"))
				{
					message = ((Text)node.getFirstChild()).getData();
				}
				else if (node.getNodeName().equals("cancelTitle"))
				{
					canceltitle = ((Text)node.getFirstChild()).getData();
				}
				else if (node.getNodeName().equals("buttons"))
				{
					buttons = node;
				}
			}
			
			if (title != null)
				this.setTitle(title);
			
			LinearLayout mainLayout = new LinearLayout(this);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			// One shared LayoutParams centers every child with 5-pixel side and bottom margins.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 5;
			lp.rightMargin = 5;
			lp.bottomMargin = 5;
			lp.gravity = Gravity.CENTER;
			
			if (message != null)
			{
			    TextView tvMessage = new TextView(this);
			    tvMessage.setText(message);
			    mainLayout.addView(tvMessage, lp);
			}
			
			// The buttons element is optional. Without it no action buttons are added.
			children = buttons != null ? buttons.getChildNodes() : null;
            n = children != null ? children.getLength() : 0;
            for (int i = 0; i < n; i++)
            {
                Node node = children.item(i);
                if (node.getNodeName().equals("button"))
                {
                    String buttonTitle = null;
                    String buttonAction = null;
                    String buttonUrl = null;
                    NodeList buttonChildrenLists = node.getChildNodes();
                    int m = buttonChildrenLists.getLength();
                    for (int j = 0; j < m; j++)
                    {
                        Node buttonChild = buttonChildrenLists.item(j);
                        if (buttonChild.getNodeName().equals("title"))
                        {
                            buttonTitle = ((Text)buttonChild.getFirstChild()).getData();
                        }
                        else if (buttonChild.getNodeName().equals("action"))
                        {
                            buttonAction = ((Text)buttonChild.getFirstChild()).getData();
                        }
                        else if (buttonChild.getNodeName().equals("url"))
                        {
                            buttonUrl = ((Text)buttonChild.getFirstChild()).getData();
                        }
                    }
                    // A missing action becomes an empty string, which matches neither known action
                    // and yields a button with no click listener.
                    if (buttonAction == null)
                        buttonAction = "";
                    Button button;
                    if (buttonAction.equals("URL_REDIRECT"))
                    {
                        // Copied to a final local so the anonymous listener can capture it.
                        final String finalUrl = buttonUrl;
                        button = new Button(this);
                        if (buttonTitle != null)
                            button.setText(buttonTitle);
		                button.setOnClickListener(new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                        Intent intent = new Intent(Intent.ACTION_VIEW);
		                        intent.setData(Uri.parse(finalUrl));
		                        startActivity(intent);
		                    }
		                });
                    }
                    else
                    {
                        button = new Button(this);
                        if (buttonAction.equals("OPEN_ACCOUNTS"))
                        {
	                        button.setOnClickListener(new View.OnClickListener() {
	                            @Override
	                            public void onClick(View v) {
	                                Util.startWhitelabelAccountDialog(CustomAlertActivity.this, false);
	                            }
	                        });
                        }
                    }
                    if (buttonTitle != null)
                        button.setText(buttonTitle);
                    mainLayout.addView(button, lp);
                    
                }
            }
            
			// The cancel button appears only when cancelTitle is given, and it is added after all
			// action buttons.
			if (canceltitle != null)
			{
                Button cancelButton = new Button(this);
                cancelButton.setText(canceltitle);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                mainLayout.addView(cancelButton, lp);
			}
			
			this.setContentView(mainLayout);
		}
		catch(Exception e)
		{
			JNI.log2("CustomAlertActivity " + e.toString());
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The first resume after onCreate only clears the flag; any later resume, such as
		// returning from a page opened by a URL button, finishes the alert.
		if (wasOnCreate)
			wasOnCreate = false;
		else
			finish();
	}	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		String xml = null;
        super.onCreate(savedInstanceState);
        // The count rises before the extra is checked, so the matching decrement in onDestroy
        // balances it even when no content is built.
        instanceCount += 1;
        wasOnCreate = true;
        try
        {
        	// A cast failure while reading the extra is treated the same as a missing extra.
        	xml = this.getIntent().getStringExtra(EXTRA_XML);
        }
        catch (ClassCastException e) { }
        if (xml == null)
        {
        	JNI.log2("Error, CustomAlertActivity without EXTRA_XML");
        	return;
        }
        else
        	parseXml(xml);
    }

	@Override
    protected void onDestroy()
	{
        super.onDestroy();
        instanceCount -= 1;
    }

}

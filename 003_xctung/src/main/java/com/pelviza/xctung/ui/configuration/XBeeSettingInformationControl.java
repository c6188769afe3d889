package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Control displaying the title and description of an XBee setting.
 * When the {@link #individual} flag is set, a note states that the
 * setting can be configured individually for each network stack.
 */
public class XBeeSettingInformationControl extends Composite {
	
	/** Label with the description title */
	private Label titleLabel;
	
	/** Label with the description note */
	private Label noteLabel;
	
	/** Text with the description */
	private Text descripionText;
	
	/** Title of the description */
	private String title;
	
	/** Text of the description */
	private String description;
	
	/** Composite containing description contents */
	private Composite contentsComposite;
	
	/** Height of the description information control */
	private int height = 0;
	
	/** Flag to indicate whether the setting is individual */
	private boolean individual = false;
	
	/**
	 * Constructor. Creates a new instance of {@code XBeeSettingInformationControl}
	 * class.
	 * 
	 * @param parent Container of this control.
	 */
	public XBeeSettingInformationControl(Composite parent) {
		this(parent,"");
	}
	
	/**
	 * Constructor. Creates a new instance of {@code XBeeSettingInformationControl}
	 * class.
	 * 
	 * @param parent Container of this control.
	 * @param individual Individual property.
	 */
	public XBeeSettingInformationControl(Composite parent, boolean individual) {
		this(parent,"",individual);
	}
	
	/**
	 * Constructor. Creates a new instance of {@code XBeeSettingInformationControl}
	 * class.
	 * 
	 * @param parent Container of this control.
	 * @param title Title of the description.
	 */
	public XBeeSettingInformationControl(Composite parent, String title) {
		this(parent, title, false);		
	}
	
	/**
	 * Constructor. Creates a new instance of {@code XBeeSettingInformationControl}
	 * class.
	 * 
	 * @param parent Container of this control.
	 * @param title Title of the description.
	 * @param individual Individual property.
	 */
	public XBeeSettingInformationControl(Composite parent, String title, boolean individual) {
		super(parent, SWT.NONE);
		this.title = title;
		this.individual = individual;
		
		this.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		GridLayout mainLayout = new GridLayout(1, false);
		mainLayout.marginWidth = 15;
		mainLayout.marginHeight = 0;
		mainLayout.horizontalSpacing = 0;
		mainLayout.verticalSpacing = 0;
		
		this.setLayout(mainLayout);

		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.heightHint = 90;
		this.setLayoutData(gridData);

		contentsComposite = new Composite(this,SWT.NONE);
		GridLayout contentsLayout = new GridLayout(1, false);
		contentsComposite.setLayout(contentsLayout);
		GridData contentsData = new GridData(SWT.FILL, SWT.FILL, true, true);
		contentsData.heightHint = 90;
		if(this.individual){
			contentsData.heightHint = 110;
		}
		contentsComposite.setLayoutData(contentsData);
		contentsComposite.setBackground(ColorsPalette.SETTING_DESCRIPTION.getColor());
		
		//Create label with the description title.
		titleLabel = new Label(contentsComposite, SWT.WRAP);
		GridData labelData = new GridData(SWT.FILL, SWT.FILL, true, false);
		titleLabel.setLayoutData(labelData);
		titleLabel.setText(this.title);
		titleLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		titleLabel.setBackground(ColorsPalette.SETTING_DESCRIPTION.getColor());

		//Create label with the description note.
		if(this.individual){
			noteLabel = new Label(contentsComposite, SWT.WRAP);
			GridData noteData = new GridData(SWT.FILL, SWT.FILL, true, false);
			noteLabel.setLayoutData(noteData);
			noteLabel.setText("This setting can be configured individually for each network stack.");
			noteLabel.setFont(FontsPalette.FONT_STANDARD_ITALIC.getFont());
			noteLabel.setBackground(ColorsPalette.SETTING_DESCRIPTION.getColor());
		}
		
		//Create text with the description.
		descripionText = new Text(contentsComposite, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		GridData textData = new GridData(SWT.FILL, SWT.FILL, true, true);
		descripionText.setLayoutData(textData);
		descripionText.setBackground(ColorsPalette.SETTING_DESCRIPTION.getColor());
		descripionText.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
	
	/**
	 * Sets the text with the description of the setting.
	 * 
	 * @param text Text with the description.
	 */
	public void setDescriptionText(String text){		
		this.description = text;
		descripionText.setText(this.description);
	}
	
	/**
	 * Returns the description title.
	 * 
	 * @return The description title.
	 */
	public String getTitle(){
		return title;
	}
	
	/**
	 * Sets the description title.
	 * 
	 * @param title The description title.
	 */
	public void setTitle(String title){
		this.title = title;
		titleLabel.setText(title);
	}
	
	/**
	 * Sets the error message to display as the setting description.
	 * 
	 * @param errorMessage
	 *            The error message to set, or {@code null} to remove the error (clear all fields).
	 */
	public void setError(String errorMessage) {
		if (errorMessage == null) {
			titleLabel.setText(this.title);
			titleLabel.setForeground(ColorsPalette.COLOR_BLACK.getColor());
			titleLabel.setBackground(ColorsPalette.SETTING_DESCRIPTION.getColor());
			if(individual){
				noteLabel.setForeground(ColorsPalette.COLOR_BLACK.getColor());
				noteLabel.setBackground(ColorsPalette.SETTING_DESCRIPTION.getColor());
			}
			descripionText.setText(description);
			descripionText.setForeground(ColorsPalette.COLOR_BLACK.getColor());
			descripionText.setBackground(ColorsPalette.SETTING_DESCRIPTION.getColor());
			contentsComposite.setBackground(ColorsPalette.SETTING_DESCRIPTION.getColor());
		} else {
			titleLabel.setText(errorMessage);
			titleLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
			titleLabel.setBackground(ColorsPalette.SETTING_ERROR_DESCRIPTION.getColor());
			if(individual){
				noteLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
				noteLabel.setBackground(ColorsPalette.SETTING_ERROR_DESCRIPTION.getColor());
			}
			descripionText.setText(description);
			descripionText.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
			descripionText.setBackground(ColorsPalette.SETTING_ERROR_DESCRIPTION.getColor());
			contentsComposite.setBackground(ColorsPalette.SETTING_ERROR_DESCRIPTION.getColor());
		}
	}
	
	/**
	 * Increases the height of the description.
	 * 
	 * @param increment The height increment.
	 */
	public void increaseHeight(int increment){
		this.height = this.height + increment;
	}
	
	/**
	 * Decreases the height of the description.
	 * 
	 * @param decrement The height decrement.
	 */
	public void decreaseHeight(int decrement){
		this.height = this.height - decrement;
		if(this.height < 0){
			this.height = 0;
		}
	}
	
	/**
	 * Sets the height of the description.
	 * 
	 * @param newHeight The new description height.
	 */
	public void setHeight(int newHeight){
		this.height = newHeight;
	}
	
	/**
	 * Returns the height of the description.
	 * 
	 * @return The description height.
	 */
	public int getHeight(){
		return this.height;
	}
	
	/**
	 * Returns the actual height of the description.
	 * 
	 * @return The actual description height.
	 */
	public int getActualHeight(){
		if(individual){
			return 110;
		}else {
			return 90;
		}
	}
	
	/**
	 * Hides or displays the contents in this description.
	 * @param show contents state.
	 */
	public void showContents(boolean show){
		titleLabel.setVisible(show);
		if(individual){
			noteLabel.setVisible(show);
		}
		descripionText.setVisible(show);
	}
	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return super.computeSize(wHint, this.height, changed);
	}
	
	@Override
	public void setBounds(int x,int y,int width,int height){
		((GridLayout)contentsComposite.getLayout()).marginTop = getHeight() - getActualHeight();
		super.setBounds(x,y,width,height);
	}
}

/*
 * Holds one configuration property together with its translated label, its comment and a single
 * Swing input control whose kind is picked by the entry type, and keeps the stored value and that
 * control in step. Call setLabel before setType or setComment, because building the control and
 * the comment area both read the label component; call setType before setValue, because pushing a
 * value into the control uses it. The parent panel listens for actions on every control, and this
 * entry listens for focus on the control and clicks on the label. An alert turns the label red and
 * spreads to related entries through the panel.
 */
package telnebex.server.configuration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import telnebex.server.translation.ServerTranslation;

import net.java.dev.designgridlayout.IHideable;
import net.java.dev.designgridlayout.IRow;

public class SettingsEntry implements FocusListener, MouseListener
{
	/**
	 * Property key; it also becomes the control's action command, so the panel can tell which
	 * entry fired an event.
	 */
	private String property;
	private String label;
	/**
	 * Starts empty so that a control built before any setValue shows an empty text.
	 */
	private String value = "";
	private String comment;
	/**
	 * Fixed by the first setValue call only; later calls leave it unchanged.
	 */
	private String defaultValue = null;

	private SettingsPanel parentPanel;

	private JTextArea commentComponent;
	private JLabel labelComponent;
	private JTextField textComponent;
	private JPasswordField passwordComponent;
	private JComboBox comboComponent;
	private JCheckBox checkComponent;

	private Vector<String> comboItems;

	/**
	 * Label and text colours; setColor picks among them in the order focused, disabled, alerted,
	 * default.
	 */
	private Color DEFAULT_LABEL_COLOR = Color.BLACK;
	private Color FOCUSED_LABEL_COLOR = Color.BLUE;
	private Color DISABLED_LABEL_COLOR = Color.GRAY;
	private Color ALERTED_LABEL_COLOR = Color.RED;

	private boolean alerted = false;
	private boolean simple = true;
	private boolean enabled = true;
	private boolean visible = true;
	private boolean focused = false;

	/**
	 * Taken from the panel's hidden-field set; a hidden entry shows an empty label and an empty
	 * comment.
	 */
	private boolean hidden = false;

	/**
	 * Written into an empty text field when it is alerted, so the field shows visible red text;
	 * focusGained clears it from the field.
	 */
	public static final String _EMPTY_FIELD_PLACEHOLDER = "- ?? -";

	public enum EntryType
	{
		FIELD, PASSWD, COMBO, CHECK, NONE,
		EMPTY_FIELD_PLACEHOLDER

	};

	/**
	 * While the type is NONE, createComponent builds no control.
	 */
	private EntryType typeOfEntry = EntryType.NONE;

	/**
	 * Rows supplied by the layout code; setVisible shows and hides them, so both must be set
	 * before the visibility changes.
	 */
	private IHideable mainRow = null;
	private IHideable commentRow = null;

	SettingsEntry(String property, SettingsPanel parent)
	{
		this.property = property;
		this.simple = TelnebexProperties.isSimple(property);
		this.parentPanel = parent;

		comboItems = new Vector<String>();

		// Read once here, so a later change to the panel's hidden set does not reach an entry that
		// already exists.
		hidden = parent.getHiddenFields().contains(property);
	}

	String getProperty()
	{
		// Reading the key also copies the control's current input into value, so callers that read
		// getValue afterwards see the current input.
		updateValueFromComponent();
		return property;
	}

	/**
	 * Returns the translated label; if there is no translation, the raw text is used, and a hidden
	 * entry gets an empty string.
	 */
	String getLabel()
	{
		try
		{
			if (isHidden())
			{
				return "";

			}
			return ServerTranslation.translate(label);
		}
		catch (MissingResourceException e)
		{
			return label;
		}
	}

	void setLabel(String labelText)
	{
		label = labelText;
		setLabelComponent();
	}

	String getValue()
	{
		return value;
	}

	/**
	 * Also records the first value seen as the default and pushes the value into the control
	 * without firing the panel's listener.
	 */
	void setValue(String val)
	{
		value = val;
		if (defaultValue == null)
		{
			defaultValue = val;
		}
		updateComponentFromValue();
	}

	/**
	 * The translated comment gets a trailing newline, but the untranslated fallback does not.
	 */
	String getComment()
	{
		try
		{
			if (isHidden())
			{
				return "";
			}
			return ServerTranslation.translate(comment) + "\n";
		}
		catch (MissingResourceException e)
		{
			return comment;
		}
	}

	void setComment(String text)
	{
		comment = text;
		setCommentComponent();
	}

	EntryType getType()
	{
		return typeOfEntry;
	}

	void setType(EntryType type)
	{
		typeOfEntry = type;
		createComponent();
	}

	JTextArea getCommentComponent()
	{
		return commentComponent;
	}

	/**
	 * Builds a new text area on every call, read-only for focus and wrapping at word boundaries,
	 * in the same font as the label.
	 */
	void setCommentComponent()
	{
		commentComponent = new JTextArea();
		commentComponent.setText(getComment());
		commentComponent.setFocusable(false);
		commentComponent.setOpaque(false);
		commentComponent.setLineWrap(true);
		commentComponent.setWrapStyleWord(true);
		commentComponent.setFont(labelComponent.getFont());
	}

	JLabel getLabelComponent()
	{
		return labelComponent;
	}

	JTextField getTextComponent()
	{
		return textComponent;
	}

	JPasswordField getPasswordComponent()
	{
		return passwordComponent;
	}

	JComboBox getComboComponent()
	{
		return comboComponent;
	}

	JCheckBox getCheckComponent()
	{
		return checkComponent;
	}

	/**
	 * Gives the control that matches the current type; it is null for NONE and
	 * EMPTY_FIELD_PLACEHOLDER.
	 */
	JComponent getComponent()
	{

		JComponent comp = null;

		if (getType() == EntryType.FIELD)
		{
			comp = getTextComponent();
		}

		if (getType() == EntryType.PASSWD)
		{
			comp = getPasswordComponent();
		}

		if (getType() == EntryType.CHECK)
		{
			comp = getCheckComponent();
		}

		if (getType() == EntryType.COMBO)
		{
			comp = getComboComponent();
		}
		return comp;
	}

	boolean isSimple()
	{
		return simple;
	}

	boolean isAlerted()
	{
		return alerted;
	}

	boolean isFocused()
	{
		return focused;
	}

	boolean isHidden()
	{
		return hidden;
	}

	private void setLabelComponent()
	{
		labelComponent = new JLabel();
		labelComponent.setHorizontalTextPosition(JLabel.RIGHT);
		labelComponent.setFocusable(false);
		labelComponent.setText(getLabel());
	}

	/**
	 * Only text and password controls take focus here; combo and check entries are left alone.
	 */
	private void focusComponent()
	{
		if (typeOfEntry == EntryType.PASSWD && passwordComponent != null)
		{
			passwordComponent.grabFocus();
		}
		else if (typeOfEntry == EntryType.FIELD && textComponent != null)
		{
			textComponent.grabFocus();
		}
	}

	/**
	 * A slave call comes from a related entry. It neither spreads further nor grabs focus. For
	 * example, alerting SERVER_PORT_BIND alerts SERVER_IP_BIND and SERVER_SSLPORT_BIND as slaves,
	 * and the isAlerted checks stop repeat calls.
	 */
	void alertComponent(boolean slave)
	{
		// A blank text field gets the placeholder so that the red alert colour has some text to
		// show.
		if ((typeOfEntry == EntryType.FIELD && textComponent != null) && value.trim().length() == 0)
		{
			setValue(_EMPTY_FIELD_PLACEHOLDER);
		}

		// Related entries (database fields, socket and bind settings) are alerted together
		if (!slave)
		{
			if (parentPanel.getDbFields().contains(property) || parentPanel.getSecurityDbFields().contains(property))
			{
				alertDBFields();
			}

			if (property.equals(TelnebexProperties.SERVER_SECURESOCKETS))
			{
				SettingsEntry nonsec = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_NONSECURESOCKETS);
				if (!nonsec.isAlerted())
				{
					nonsec.alertComponent(true);
				}
			}
			else if (property.equals(TelnebexProperties.SERVER_NONSECURESOCKETS))
			{
				SettingsEntry sec = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_SECURESOCKETS);
				if (!sec.isAlerted())
				{
					sec.alertComponent(true);
				}
			}

			else if (property.equals(TelnebexProperties.SERVER_IP_BIND))
			{
				SettingsEntry nonsec = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_PORT_BIND);
				SettingsEntry sec = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_SSLPORT_BIND);
				if (!sec.isAlerted())
				{
					sec.alertComponent(true);
				}
				if (!nonsec.isAlerted())
				{
					nonsec.alertComponent(true);
				}

			}
			else if (property.equals(TelnebexProperties.SERVER_PORT_BIND))
			{
				SettingsEntry ip = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_IP_BIND);
				SettingsEntry sec = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_SSLPORT_BIND);
				if (!ip.isAlerted())
				{
					ip.alertComponent(true);
				}
				if (!sec.isAlerted())
				{
					sec.alertComponent(true);
				}
			}
			else if (property.equals(TelnebexProperties.SERVER_SSLPORT_BIND))
			{
				SettingsEntry ip = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_IP_BIND);
				SettingsEntry nonsec = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_PORT_BIND);
				if (!ip.isAlerted())
				{
					ip.alertComponent(true);
				}
				if (!nonsec.isAlerted())
				{
					nonsec.alertComponent(true);
				}
			}

		}
		// The flag is set before setColor so the label turns red, unless the entry is focused or
		// disabled.
		alerted = true;
		setColor();
		// Only the entry that started the alert moves focus, so the cursor lands on the field that
		// set off the alert.
		if (!slave)
		{
			focusComponent();
		}

	}

	/**
	 * Joins the names of the database and security-database fields and alerts each entry that
	 * exists and is not already alerted.
	 */
	private void alertDBFields()
	{
		Set<String> dbFields = parentPanel.getDbFields();
		dbFields.addAll(parentPanel.getSecurityDbFields());
		for (String field : dbFields)
		{
			SettingsEntry dbField = parentPanel.getSettingsEntry(field);
			if (dbField != null && !dbField.isAlerted())
			{
				dbField.alertComponent(true);
			}
		}
	}

	/**
	 * Mirrors alertComponent: a non-slave call clears the same group of related entries, and a
	 * slave call clears only this one.
	 */
	void unAlertComponent(boolean slave)
	{
		if (!slave)
		{
			if (parentPanel.getDbFields().contains(property) || parentPanel.getSecurityDbFields().contains(property))
			{
				unAlertDBFields();
			}

			if (property.equals(TelnebexProperties.SERVER_SECURESOCKETS))
			{
				SettingsEntry nonsec = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_NONSECURESOCKETS);
				if (nonsec.isAlerted())
				{
					nonsec.unAlertComponent(true);
				}
			}
			else if (property.equals(TelnebexProperties.SERVER_NONSECURESOCKETS))
			{
				SettingsEntry sec = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_SECURESOCKETS);
				if (sec.isAlerted())
				{
					sec.unAlertComponent(true);
				}
			}

			else if (property.equals(TelnebexProperties.SERVER_IP_BIND))
			{
				SettingsEntry nonsec = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_PORT_BIND);
				SettingsEntry sec = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_SSLPORT_BIND);
				if (sec.isAlerted())
				{
					sec.unAlertComponent(true);
				}
				if (nonsec.isAlerted())
				{
					nonsec.unAlertComponent(true);
				}

			}
			else if (property.equals(TelnebexProperties.SERVER_PORT_BIND))
			{
				SettingsEntry ip = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_IP_BIND);
				SettingsEntry sec = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_SSLPORT_BIND);
				if (ip.isAlerted())
				{
					ip.unAlertComponent(true);
				}
				if (sec.isAlerted())
				{
					sec.unAlertComponent(true);
				}
			}
			else if (property.equals(TelnebexProperties.SERVER_SSLPORT_BIND))
			{
				SettingsEntry ip = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_IP_BIND);
				SettingsEntry nonsec = parentPanel.getSettingsEntry(TelnebexProperties.SERVER_PORT_BIND);
				if (ip.isAlerted())
				{
					ip.unAlertComponent(true);
				}
				if (nonsec.isAlerted())
				{
					nonsec.unAlertComponent(true);
				}
			}
		}

		alerted = false;
		setColor();

	}

	/**
	 * Same walk as alertDBFields, clearing only the entries that are currently alerted.
	 */
	private void unAlertDBFields()
	{
		Set<String> dbFields = parentPanel.getDbFields();
		dbFields.addAll(parentPanel.getSecurityDbFields());
		for (String field : dbFields)
		{
			SettingsEntry dbField = parentPanel.getSettingsEntry(field);
			if (dbField != null && dbField.isAlerted())
			{
				dbField.unAlertComponent(true);
			}
		}
	}

	void enableComponent()
	{
		// Server name and admin user stay locked once the configuration has run; this returns
		// before the enabled flag or the colour is touched.
		if ((property.equalsIgnoreCase(TelnebexProperties.SERVER_NAME) || property.equalsIgnoreCase(TelnebexProperties.ACU_ADMINUSER))
				&& !TelnebexConfig.hasNeverRun())
		{
			textComponent.setEnabled(false);
			return;
		}

		if (property.equalsIgnoreCase(TelnebexProperties.SIGNATURE))
		{
			// In simple mode with a licence, the signature entry keeps its current state.
			if (parentPanel.getSimpleMode() && parentPanel.getConfigurationTool().isLicenced())
			{
				return;
			}
		}

		if (getType() == EntryType.FIELD)
		{
			if (textComponent != null)
			{
				textComponent.setEnabled(true);
			}
		}

		if (getType() == EntryType.PASSWD)
		{
			if (passwordComponent != null)
			{
				passwordComponent.setEnabled(true);
			}
		}

		if (getType() == EntryType.CHECK)
		{
			if (checkComponent != null)
			{
				checkComponent.setEnabled(true);
			}
		}

		if (getType() == EntryType.COMBO)
		{
			if (comboComponent != null)
			{
				comboComponent.setEnabled(true);
			}
		}
		// The flag is set before setColor so the label leaves the grey disabled colour.
		enabled = true;
		setColor();
		// An entry that has been made invisible stays out of the focus order even when it is
		// enabled.
		if (visible)
		{
			setComponentFocusable(true);
		}
	}

	/**
	 * Turns off whichever control matches the type and drops it from the focus order.
	 */
	void disableComponent()
	{
		if (getType() == EntryType.FIELD)
		{
			if (textComponent != null)
			{
				textComponent.setEnabled(false);
			}
		}

		if (getType() == EntryType.PASSWD)
		{
			if (passwordComponent != null)
			{
				passwordComponent.setEnabled(false);
			}
		}

		if (getType() == EntryType.CHECK)
		{
			if (checkComponent != null)
			{
				checkComponent.setEnabled(false);
			}
		}

		if (getType() == EntryType.COMBO)
		{
			if (comboComponent != null)
			{
				comboComponent.setEnabled(false);
			}
		}
		setColor();
		setComponentFocusable(false);
		enabled = false;
	}

	/**
	 * For a check box, this changes its enabled state rather than its focusability.
	 */
	void setComponentFocusable(boolean focusable)
	{
		if (getType() == EntryType.FIELD)
		{
			if (textComponent != null)
			{
				textComponent.setFocusable(focusable);
			}
		}

		if (getType() == EntryType.PASSWD)
		{
			if (passwordComponent != null)
			{
				passwordComponent.setFocusable(focusable);
			}
		}

		if (getType() == EntryType.CHECK)
		{
			if (checkComponent != null)
			{
				checkComponent.setEnabled(focusable);
			}
		}

		if (getType() == EntryType.COMBO)
		{
			if (comboComponent != null)
			{
				comboComponent.setFocusable(focusable);
			}
		}
	}

	/**
	 * Rebuilds the control so that the new list is used; any previous combo box is replaced, not
	 * updated.
	 */
	void setComboItems(Vector<String> items)
	{
		comboItems = items;
		createComponent();
	}

	/**
	 * Copies the control's input into value, trimmed. For a combo box, a typed entry such as "
	 * 8080 " that is not in the list is selected again as "8080", and value becomes "8080".
	 */
	private void updateValueFromComponent()
	{
		{
			if (typeOfEntry == EntryType.FIELD)
			{
				value = textComponent.getText().trim();
			}
			else if (typeOfEntry == EntryType.PASSWD)
			{
				value = new String(passwordComponent.getPassword()).trim();
			}
			else if (typeOfEntry == EntryType.COMBO)
			{
				Object sel = comboComponent.getSelectedItem();
				if (!comboItems.contains(sel))
				{
					comboComponent.setSelectedItem(((String) sel).trim());
				}
				value = ((String) sel).trim();
			}
			else if (typeOfEntry == EntryType.CHECK)
			{
				// A check box maps to the property's true or false constant.
				value = checkComponent.isSelected() ? TelnebexProperties.PROPERTY_TRUE : TelnebexProperties.PROPERTY_FALSE;
			}
		}
	}

	private void updateComponentFromValue()
	{
		if (typeOfEntry == EntryType.FIELD)
		{
			// The panel listener is taken off around the programmatic change so that setting the
			// text does not fire an action back to the panel.
			textComponent.removeActionListener(parentPanel);
			textComponent.setText(value);
			textComponent.addActionListener(parentPanel);
		}
		else if (typeOfEntry == EntryType.PASSWD)
		{
			passwordComponent.removeActionListener(parentPanel);
			passwordComponent.setText(value);
			passwordComponent.addActionListener(parentPanel);
		}
		else if (typeOfEntry == EntryType.COMBO)
		{
			comboComponent.removeActionListener(parentPanel);
			comboComponent.setSelectedItem(value);
			comboComponent.addActionListener(parentPanel);
		}
		else if (typeOfEntry == EntryType.CHECK)
		{
			checkComponent.removeActionListener(parentPanel);
			checkComponent.setSelected(value.equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE));
			checkComponent.addActionListener(parentPanel);
		}
	}

	/**
	 * Builds a fresh control each time it is called. Text, password and combo controls are 200
	 * pixels wide at their natural height.
	 */
	private void createComponent()
	{
		if (typeOfEntry == EntryType.NONE)
		{
			return;
		}

		if (typeOfEntry == EntryType.FIELD)
		{
			textComponent = new JTextField(value);
			textComponent.setPreferredSize(new Dimension(200, (int) (textComponent.getPreferredSize().getHeight())));
			textComponent.addActionListener(parentPanel);
			textComponent.addFocusListener(this);
			textComponent.setActionCommand(property);
		}
		else if (typeOfEntry == EntryType.PASSWD)
		{
			passwordComponent = new JPasswordField(value);
			passwordComponent.setPreferredSize(new Dimension(200, (int) (passwordComponent.getPreferredSize().getHeight())));
			passwordComponent.addActionListener(parentPanel);
			passwordComponent.addFocusListener(this);
			passwordComponent.setActionCommand(property);
		}
		else if (typeOfEntry == EntryType.COMBO)
		{
			comboComponent = new JComboBox(comboItems);
			comboComponent.setPreferredSize(new Dimension(200, (int) (comboComponent.getPreferredSize().getHeight())));
			comboComponent.setSelectedItem(value);
			comboComponent.addActionListener(parentPanel);
			comboComponent.addFocusListener(this);
			comboComponent.setActionCommand(property);
		}
		else if (typeOfEntry == EntryType.CHECK)
		{
			checkComponent = new JCheckBox("", value.equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE));
			checkComponent.addActionListener(parentPanel);
			checkComponent.setActionCommand(property);
			checkComponent.addFocusListener(this);
		}
		// A click on the label is forwarded to the control through mouseClicked.
		labelComponent.addMouseListener(this);
	}

	boolean isEnabled()
	{
		return enabled;
	}

	boolean isVisible()
	{
		return visible;
	}

	void setVisible(boolean visible)
	{
		// Nothing happens when the visibility is unchanged, so the rows are not shown or hidden
		// twice.
		if (this.visible == visible)
		{
			return;
		}
		this.visible = visible;

		if (visible == true)
		{
			enableComponent();
			getMainLayoutRow().show();
			getCommentLayoutRow().show();
			setComponentFocusable(true);
		}
		else
		{
			disableComponent();
			getMainLayoutRow().hide();
			getCommentLayoutRow().hide();
			setComponentFocusable(false);
		}

	}

	/**
	 * Focus colour wins over disabled, which wins over alerted. The text colour is applied only to
	 * text and password controls, while the comment and label always get it.
	 */
	private void setColor()
	{
		Color newCol = DEFAULT_LABEL_COLOR;
		if (focused)
		{
			newCol = FOCUSED_LABEL_COLOR;
		}
		else if (!isEnabled())
		{
			newCol = DISABLED_LABEL_COLOR;
		}
		else if (isAlerted())
		{
			newCol = ALERTED_LABEL_COLOR;
		}
		if (typeOfEntry == EntryType.PASSWD && passwordComponent != null)
		{
			passwordComponent.setForeground(newCol);
		}
		else if (typeOfEntry == EntryType.FIELD && textComponent != null)
		{
			textComponent.setForeground(newCol);
		}
		if (commentComponent != null)
		{
			commentComponent.setForeground(newCol);
		}
		if (labelComponent != null)
		{
			labelComponent.setForeground(newCol);
		}
	}

	void setMainLayoutRow(IRow row)
	{
		this.mainRow = row;
	}

	private IHideable getMainLayoutRow()
	{
		return mainRow;
	}

	void setCommentLayoutRow(IRow row)
	{
		this.commentRow = row;
	}

	private IHideable getCommentLayoutRow()
	{
		return commentRow;
	}

	/**
	 * A text field holding the placeholder is emptied on screen, but value keeps the placeholder
	 * until focusLost stores the validated text. Otherwise the whole text is selected so that
	 * typing replaces it.
	 */
	@Override
	public void focusGained(FocusEvent arg0)
	{
		if (typeOfEntry == EntryType.FIELD)
		{
			if (value.equals(_EMPTY_FIELD_PLACEHOLDER))
			{
				textComponent.removeActionListener(parentPanel);
				textComponent.setText("");
				textComponent.addActionListener(parentPanel);
			}
			else
			{
				textComponent.selectAll();
			}

		}
		focused = true;
		setColor();
		// Scrolls the panel so the label of the focused entry is visible.
		parentPanel.scrollRectToVisible(labelComponent.getBounds());
	}

	@Override
	public void focusLost(FocusEvent arg0)
	{
		try
		{
			// The panel validates this entry and returns the value to store. If that throws, a
			// warning is printed and the old value stays.
			String val = parentPanel.validate(this);
			setValue(val);
		}
		catch (Exception ex)
		{
			System.err.println("WARNING: Error validating " + property);
		}
		if (typeOfEntry == EntryType.FIELD)
		{
			// Clears the selection left by focusGained.
			textComponent.select(0, 0);
		}
		focused = false;
		setColor();
	}

	/**
	 * A click on a check-box label toggles the box as if the box itself were clicked. For the
	 * other types it only moves focus to the control.
	 */
	@Override
	public void mouseClicked(MouseEvent arg0)
	{
		if (typeOfEntry == EntryType.CHECK)
		{
			checkComponent.doClick();
			checkComponent.requestFocus();

		}
		else if (typeOfEntry == EntryType.FIELD)
		{
			textComponent.requestFocus();
		}
		else if (typeOfEntry == EntryType.PASSWD)
		{
			passwordComponent.requestFocus();
		}
		else if (typeOfEntry == EntryType.COMBO)
		{
			comboComponent.requestFocus();
		}
	}

	/**
	 * Only clicks matter; the other mouse events are ignored.
	 */
	@Override
	public void mouseEntered(MouseEvent arg0)
	{
	}

	@Override
	public void mouseExited(MouseEvent arg0)
	{
	}

	@Override
	public void mousePressed(MouseEvent arg0)
	{
	}

	@Override
	public void mouseReleased(MouseEvent arg0)
	{
	}

}

/*
 * Forms a tree of purchase choices. Each node holds its texts, its selection and visibility flags,
 * its children in arraySegundoNivel and a link back to its parent. Parent and child refer to each
 * other, which Java serialization handles by writing each object once.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One choice inside a MultiOption (for example a size). price is a number kept as text; type
 * "unique" adds it once, "incremental" once per unit. A choice may open a second-level list of
 * choices (related, titled relatedTitle), which exists from the start so the parser can add to it.
 * Choices are shown until hidden and start unselected.
 */
public class DefinitionMultiOption implements Serializable {

	private String title;
	private String price;
	private String sku;
	private String type;
	private String relatedTitle;
	private String titleToCompra;
	/**
	 * Starts false. Setting it on one choice does not clear the others, so any single-selection
	 * rule lives with the caller.
	 */
	private boolean selected;
	private boolean visible = true;
	/**
	 * Null for a first-level choice; a second-level choice points back to the choice whose list
	 * holds it. Adding to arraySegundoNivel does not set this link, so whoever adds a child must
	 * set it too.
	 */
	private DefinitionMultiOption definitionMultiOptionPadre;
	private ArrayList<DefinitionMultiOption> arraySegundoNivel = new ArrayList<DefinitionMultiOption>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRelatedTitle() {
		return relatedTitle;
	}

	public void setRelatedTitle(String relatedTitle) {
		this.relatedTitle = relatedTitle;
	}

	public String getTitleToCompra() {
		return titleToCompra;
	}

	public void setTitleToCompra(String titleToCompra) {
		this.titleToCompra = titleToCompra;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public DefinitionMultiOption getDefinitionMultiOptionPadre() {
		return definitionMultiOptionPadre;
	}

	public void setDefinitionMultiOptionPadre(DefinitionMultiOption definitionMultiOptionPadre) {
		this.definitionMultiOptionPadre = definitionMultiOptionPadre;
	}

	public ArrayList<DefinitionMultiOption> getArraySegundoNivel() {
		return arraySegundoNivel;
	}

	public void setArraySegundoNivel(ArrayList<DefinitionMultiOption> arraySegundoNivel) {
		// Replaces the whole list. Passing null would let getArraySegundoNivel return null, which
		// the starting empty list otherwise rules out.
		this.arraySegundoNivel = arraySegundoNivel;
	}
}

/*
 * Serializable holder for a titled group of definition options, with display state (visibility,
 * selection, sort order) and links to a parent id and a parent option. Apart from equals, every
 * member is a plain accessor.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;
import java.util.ArrayList;

public class MultiOption implements Serializable {

	private String title;
	private ArrayList<DefinitionMultiOption> options;
	/**
	 * visible starts true, sort at 0 and selection false; id and idpadre start at -99 until set.
	 */
	private boolean visible=true;
	private int idpadre=-99;
	private int id=-99;
	private Integer sort=0;
	private boolean isselected=false;
	private boolean isRelated; //indica si está relacionado con una opcion de otro MultiOption
	private DefinitionMultiOption definitionMultiOptionPadre=null;
	
	public boolean isIsselected() {
		return isselected;
	}
	public void setIsselected(boolean isselected) {
		this.isselected = isselected;
	}
	public Integer getSort() {
		return sort;
	}
	public void setSort(Integer sort) {
		this.sort = sort;
	}
	public DefinitionMultiOption getDefinitionMultiOptionPadre() {
		return definitionMultiOptionPadre;
	}
	public void setDefinitionMultiOptionPadre(
			DefinitionMultiOption definitionMultiOptionPadre) {
		this.definitionMultiOptionPadre = definitionMultiOptionPadre;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getIdpadre() {
		return idpadre;
	}
	public void setIdpadre(int idpadre) {
		this.idpadre = idpadre;
	}
	public boolean isRelated() {
		return isRelated;
	}
	public void setRelated(boolean isRelated) {
		this.isRelated = isRelated;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public ArrayList<DefinitionMultiOption> getOptions() {
		return options;
	}
	public void setOptions(ArrayList<DefinitionMultiOption> options) {
		this.options = options;
	}

	/**
	 * Two groups are equal when their titles match ignoring case and their first options' titles
	 * also match ignoring case. Both need a non-null title and at least one option, and the
	 * argument must be a MultiOption.
	 */
	@Override
	public boolean equals(Object multiOption){
		MultiOption df =(MultiOption) multiOption;

			return this.getTitle().equalsIgnoreCase(df.getTitle())?this.getOptions().get(0).getTitle().equalsIgnoreCase(df.getOptions().get(0).getTitle()):false;

	}
	
}

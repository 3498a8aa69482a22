(function runTransformScript(source, map, log, target) {
	// Writes the rule of an order guide that decides when it displays a catalog item
	var rule = new GlideRecord('sc_cat_item_guide_items');
	rule.initialize();
	rule.setValue('guide', source.getValue('guide'));
	rule.setValue('item', source.getValue('item'));
	rule.setValue('condition', source.getValue('condition'));
	rule.setValue('order', source.getValue('order'));
	rule.insert();
	ignore = true;
})(source, map, log, target);

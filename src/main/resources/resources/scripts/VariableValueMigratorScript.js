(function runTransformScript(source, map, log, target) {
	// Writes the value of a catalog variable and links it to its requested item
	var option = new GlideRecord('sc_item_option');
	option.initialize();
	option.setValue('item_option_new', source.getValue('item_option_new'));
	option.setValue('value', source.getValue('value'));
	var link = new GlideRecord('sc_item_option_mtom');
	link.initialize();
	link.setValue('sc_item_option', option.insert());
	link.setValue('request_item', source.getValue('request_item'));
	link.insert();
	ignore = true;
})(source, map, log, target);

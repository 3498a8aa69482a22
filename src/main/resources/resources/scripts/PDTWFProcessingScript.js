(function runTransformScript(source, map, log, target) {
	// Sets the workflow that a process definition template's catalog item runs
	var item = new GlideRecord('sc_cat_item');
	if (item.get(source.getValue('cat_item'))) {
		item.setValue('workflow', source.getValue('workflow'));
		item.update();
	}
	ignore = true;
})(source, map, log, target);

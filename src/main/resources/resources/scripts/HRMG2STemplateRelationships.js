(function runTransformScript(source, map, log, target) {
	// Relates an HR record to its template
	var record = new GlideRecord(source.getValue('table'));
	if (record.get(source.getValue('record'))) {
		record.setValue(source.getValue('field'), source.getValue('template'));
		record.update();
	}
	ignore = true;
})(source, map, log, target);

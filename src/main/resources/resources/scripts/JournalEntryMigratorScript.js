(function runTransformScript(source, map, log, target) {
	// Writes the journal entry (comments, work notes) of the record
	var entry = new GlideRecord('sys_journal_field');
	entry.initialize();
	entry.setValue('name', source.getValue('name'));
	entry.setValue('element', source.getValue('element'));
	entry.setValue('element_id', source.getValue('element_id'));
	entry.setValue('value', source.getValue('value'));
	entry.insert();
	ignore = true;
})(source, map, log, target);

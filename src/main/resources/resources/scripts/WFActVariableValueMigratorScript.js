(function runTransformScript(source, map, log, target) {
	// Writes the value of a workflow activity's variable
	var value = new GlideRecord('sys_variable_value');
	value.initialize();
	value.setValue('document', 'wf_activity');
	value.setValue('document_key', source.getValue('document_key'));
	value.setValue('variable', source.getValue('variable'));
	value.setValue('value', source.getValue('value'));
	value.insert();
	ignore = true;
})(source, map, log, target);

/*
 * Builds the text of a SQL CREATE TABLE statement from a CreateTableBuilder: its create clause,
 * then a parenthesized, comma-separated list of column definitions, then an optional
 * conflict-resolution clause and a closing ");".
 */
package com.zenrivio.android.storage.db;

import android.text.TextUtils;

import com.zenrivio.android.storage.StorageEncryptor;

import java.util.ArrayList;

public class CreateConstructor implements RawQueryConstructor {

	private CreateTableBuilder tableBuilder;
	private StorageEncryptor encryptor;

	public CreateConstructor(CreateTableBuilder tableBuild, EncryptedSQLiteOpenHelper encryptedSQLiteOpenHelper,
			StorageEncryptor encryptor) {
		this.tableBuilder = tableBuild;
		this.encryptor = encryptor;
	}

	/*
	 * Creates a Create table query.
	 */
	@Override
	public String toQueryString() {

		StringBuilder createQueryBuilder = new StringBuilder();

		ArrayList<CreateTableBuilder.Column> colList = tableBuilder.getColumns();
		String clauseSeparator = " , ";
		int eachColCount = 0;

		createQueryBuilder.append(tableBuilder.getCreateClause());

		// With no columns, only the create clause is returned, with no parentheses and no ");".
		if (colList == null || colList.size() == 0)
			return createQueryBuilder.toString();

		for (CreateTableBuilder.Column col : colList) {
			// The first column is opened with " ( " and later ones with " , ". For example,
			// columns a and b give "<clause> ( a… , b…".
			createQueryBuilder.append(((eachColCount++) > 0) ? clauseSeparator : " ( ");
			createQueryBuilder.append(col.name).append(col.type.toFormattedString());
			createQueryBuilder.append(TextUtils.isEmpty(col.defaultValue) ? "" : " DEFAULT " + col.defaultValue);
			createQueryBuilder.append(col.primaryKey ? " primary key" : "");
			createQueryBuilder.append(col.notNull ? "  not null" : "");
			createQueryBuilder.append(col.autoIncrement ? " autoincrement" : "");
			createQueryBuilder.append(col.unique ? " UNIQUE" : "");
		}
		// The conflict strategy goes after the last column, inside the parentheses, as a trailing
		// table clause.
		if (!TextUtils.isEmpty(tableBuilder.getConflictResolutionStrategy())) {
			createQueryBuilder.append(" , ");
			createQueryBuilder.append(tableBuilder.getConflictResolutionStrategy());
		}

		return createQueryBuilder.append(");").toString();
	}

}

package com.renrevia.content.db;

import com.renrevia.content.IContentLogConstants;

interface ILogConstants extends IContentLogConstants
{
    String NO_QUERY = "NO_QUERY";
    String NO_DATASOURCE = "NO_DATASOURCE";
    String NO_COLLECTION = "NO_COLLECTION";
    String NO_TIMESTAMP = "NO_TIMESTAMP";
}

package com.renrevia.content.db;

import com.renrevia.content.IContentConfigConstants;

public interface IConfigConstants extends IContentConfigConstants
{
    String QUERY = "query";
    String PARAMETERS = "parameters";
    String DATA_TYPES = "datatype";
    String TYPE_HANDLERS = "typeHandler";
}

package com.renrevia.log;

/**
 * This class is used to define Module definitions.
 */
public class ModuleInfo 
{
	/**
		* Bytecode revision number
		*/
		static { new String ("$Id: ModuleInfo.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }
		
		/**
		* The base module
		*/
	
		public final String baseModule;
	
		/**
		 * The module ID (generally the class or package name)
		 */
	
		public final String module;

		/** 
			* The package name of this module
			*/

		public final String packageName;

		/** 
			* Some description of this module
			*/

		public final String description;
	
		/**
		* Constructor
		*/
	
		public ModuleInfo(
			String baseModule, String module, 
			String packageName, String description 
			)
		{
			this.baseModule = baseModule;
			this.module = module;
			this.packageName = packageName;
			this.description = description;
		}
		
		/**
		 * The toString() override for this class is a one-line
		 * data dump
		 */
		
		public String toString()
		{
			// The output starts with Object's default class@hash form. The description field is
			// left out.
			StringBuffer buf = new StringBuffer( super.toString() );
			buf.append( "(" ).append(baseModule).append(":").append(module)
				.append(":").append(packageName).append( ")" )
				;
			return buf.toString();
		}
	
	
}
